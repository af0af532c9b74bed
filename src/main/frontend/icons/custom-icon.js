// Icon set "custom-icon" of views/model/CustomIcon.java: <vaadin-icon icon="custom-icon:NAME">, 24x24 line icons.
import '@vaadin/icon/vaadin-iconset.js';

const user = '<circle cx="8" cy="7" r="3"/><path d="M2 20c0-3.5 2.7-6 6-6 1.3 0 2.5.4 3.5 1"/>';
const lock = '<rect x="14" y="16" width="8" height="5" rx="1"/><path d="M16 16v-2a2 2 0 0 1 4 0v2"/>';
const unlock = '<rect x="14" y="16" width="8" height="5" rx="1"/><path d="M16 16v-5a2 2 0 0 1 4 0"/>';
const clock = '<circle cx="9" cy="9" r="6"/><path d="M9 6v3l2 2"/>';
const cross = '<path d="M15 15l6 6M21 15l-6 6"/>';
const cluster = '<circle cx="12" cy="5" r="2.5"/><circle cx="5" cy="18" r="2.5"/><circle cx="19" cy="18" r="2.5"/><path d="M10.8 7.2 6.2 15.8M13.2 7.2l4.6 8.6M7.5 18h9"/>';
const refresh = '<path d="M20 12a8 8 0 1 1-2.3-5.7M20 4v5h-5"/>';
const gear = (c) => `<circle cx="${c}" cy="${c}" r="${c / 2}"/><path d="M${c} ${c / 2 - 2}v2M${c} ${1.5 * c}v2M${c / 2 - 2} ${c}h2M${1.5 * c} ${c}h2"/>`;

const icons = {
  add: '<path d="M12 4v16M4 12h16"/>',
  assignment_rule_full: '<rect x="4" y="4" width="16" height="16" rx="2"/><path d="M8 12l3 3 5-6"/>',
  assignment_rule_part: '<rect x="4" y="4" width="16" height="16" rx="2"/><path d="M8 12h8"/>',
  assignment_rules: '<path d="M9 6h11M9 12h11M9 18h11M4 6h1M4 12h1M4 18h1"/>',
  cluster_managers: '<circle cx="12" cy="12" r="3"/><path d="M12 3v6M12 15v6M3 12h6M15 12h6"/>',
  cluster_params: '<path d="M4 6h2M10 6h10M4 12h10M18 12h2M4 18h4M12 18h8"/><circle cx="8" cy="6" r="2"/><circle cx="16" cy="12" r="2"/><circle cx="10" cy="18" r="2"/>',
  clusters: cluster,
  connect: '<path d="M12 3v9M7 6a7 7 0 1 0 10 0"/>',
  connections: '<path d="M10 14a4 4 0 0 0 5.7 0l3-3a4 4 0 0 0-5.7-5.7l-1 1M14 10a4 4 0 0 0-5.7 0l-3 3a4 4 0 0 0 5.7 5.7l1-1"/>',
  delete: '<path d="M4 6h16M9 6V3h6v3M6 6l1 15h10l1-15M10 10v7M14 10v7"/>',
  delete_cluster: '<circle cx="10" cy="4" r="2"/><circle cx="4" cy="14" r="2"/><circle cx="16" cy="9" r="2"/><path d="M9 6l-4 6M12 5l2.5 2.5"/>' + cross,
  delete_infobase: '<ellipse cx="10" cy="5" rx="7" ry="2.5"/><path d="M3 5v13c0 1.4 3.1 2.5 7 2.5M17 5v6"/>' + cross,
  disk: '<rect x="3" y="14" width="18" height="7" rx="1"/><path d="M3 14 6 4h12l3 10M17 17.5h.5"/>',
  edit: '<path d="M4 20h4L19 9l-4-4L4 16zM13 7l4 4"/>',
  edit_service: gear(8) + '<path d="M12 21h3l6-6-3-3-6 6z"/>',
  info: '<circle cx="12" cy="12" r="9"/><path d="M12 11v6M12 7.5v.5"/>',
  infobases: '<ellipse cx="12" cy="5" rx="8" ry="3"/><path d="M4 5v14c0 1.7 3.6 3 8 3s8-1.3 8-3V5M4 12c0 1.7 3.6 3 8 3s8-1.3 8-3"/>',
  interrupt: '<path d="M8 3h8l5 5v8l-5 5H8l-5-5V8zM8 12h8"/>',
  locks: '<rect x="5" y="11" width="14" height="10" rx="1"/><path d="M8 11V7a4 4 0 0 1 8 0v4"/>',
  memory: '<rect x="2" y="7" width="20" height="10" rx="1"/><path d="M6 17v3M10 17v3M14 17v3M18 17v3M6 10v4M10 10v4M14 10v4M18 10v4"/>',
  question: '<circle cx="12" cy="12" r="9"/><path d="M9.5 9.5a2.5 2.5 0 1 1 3.5 2.3c-.6.3-1 .9-1 1.6v.6M12 17v.5"/>',
  refresh,
  restart_service: refresh + '<path d="M10 9v6l5-3z"/>',
  scheduled_jobs_denied_lock: clock + lock,
  scheduled_jobs_denied_unlock: clock + unlock,
  search: '<circle cx="10" cy="10" r="6"/><path d="M14.5 14.5 20 20"/>',
  server: '<rect x="5" y="3" width="14" height="18" rx="1"/><path d="M8 7h8M8 11h8M12 17v.5"/>',
  services: gear(12) + '<path d="M6.3 6.3l1.5 1.5M16.2 16.2l1.5 1.5M6.3 17.7l1.5-1.5M16.2 7.8l1.5-1.5"/>',
  session: '<circle cx="12" cy="8" r="4"/><path d="M4 21c0-4.4 3.6-7 8-7s8 2.6 8 7"/>',
  sessions: '<circle cx="9" cy="8" r="3.5"/><path d="M2 20c0-3.9 3.1-6 7-6s7 2.1 7 6M15 4.6a3.5 3.5 0 0 1 0 6.8M18 14.3c2.4.7 4 2.6 4 5.7"/>',
  sessions_denied_lock: user + lock,
  sessions_denied_unlock: user + unlock,
  start_service: '<path d="M7 4v16l13-8z"/>',
  stop_service: '<rect x="6" y="6" width="12" height="12" rx="1"/>',
  terminate_sessions: user + cross,
  working_processes: '<rect x="6" y="6" width="12" height="12" rx="1"/><path d="M9 2v4M15 2v4M9 18v4M15 18v4M2 9h4M2 15h4M18 9h4M18 15h4"/>',
  working_servers: '<rect x="3" y="3" width="18" height="7" rx="1"/><rect x="3" y="14" width="18" height="7" rx="1"/><path d="M7 6.5h1M7 17.5h1"/>'
};

const template = document.createElement('template');
template.innerHTML = `<vaadin-iconset name="custom-icon" size="24"><svg><defs>${Object.entries(icons)
  .map(([name, body]) => `<g id="custom-icon:${name}" fill="none" stroke="currentColor" stroke-width="2" stroke-linecap="round" stroke-linejoin="round">${body}</g>`)
  .join('')}</defs></svg></vaadin-iconset>`;
document.head.appendChild(template.content);
