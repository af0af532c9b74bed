import { LitElement, html, css } from 'lit';

/** "О программе" text (<about-info>, views/components/html/AboutInfoHtml.java maps span#system_info). */
export class AboutInfo extends LitElement {
  static styles = css`
    :host { display: block; }
    p { margin: var(--lumo-space-s) 0; }
  `;

  render() {
    return html`
      <p><b>ПУСК</b> — Панель Управления Сервисами и Компонентами:
        администрирование кластеров серверов «1С:Предприятия».</p>
      <p><span id="system_info"></span></p>
    `;
  }
}

customElements.define('about-info', AboutInfo);
