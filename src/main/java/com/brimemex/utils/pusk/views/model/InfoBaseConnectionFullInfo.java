/*
 * Pairs the short record of an infobase connection with its detailed info; the detailed info stays
 * null until the setter fills it.
 */
package com.brimemex.utils.pusk.views.model;

import com._1c.v8.ibis.admin.IInfoBaseConnectionInfo;
import com._1c.v8.ibis.admin.IInfoBaseConnectionShort;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InfoBaseConnectionFullInfo {
	private IInfoBaseConnectionShort infoBaseConnectionShort;
	private IInfoBaseConnectionInfo infoBaseConnectionInfo;

	public InfoBaseConnectionFullInfo(IInfoBaseConnectionShort infoBaseConnectionShort) {
		this.infoBaseConnectionShort = infoBaseConnectionShort;
	}

}
