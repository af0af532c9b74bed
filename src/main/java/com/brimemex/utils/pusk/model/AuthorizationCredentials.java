package com.brimemex.utils.pusk.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Логин и пароль для авторизации на сервере, в кластере или в инфобазе
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class AuthorizationCredentials {
    private String login;
    private String password;
}
