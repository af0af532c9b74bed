/*
 * Shows the details, locks, connections and sessions of one infobase as tabs built on TabInfo.
 * loadInfo stores the server config, cluster id and infobase id, drops the cached details and the
 * tab badges, then redraws the selected tab. fillInfoForm first asks the server for details
 * without credentials. If that gives nothing, it opens an authentication dialog whose OK button
 * retries with the entered credentials, saves them through AuthorizationDataUtil, shows the form
 * and fires an InfoBaseLogInEvent on the current UI. The lock, connection and session grids all
 * read the fields that loadInfo sets, so loadInfo has to run before they are filled.
 */
package com.brimemex.utils.pusk.views.components.content;

import com._1c.v8.ibis.admin.IInfoBaseInfo;
import com._1c.v8.ibis.admin.IInfoBaseInfoShort;
import com.brimemex.utils.pusk.model.AuthorizationCredentials;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.dialogs.AuthorizationDialog;
import com.brimemex.utils.pusk.views.components.forms.InfoBaseForm;
import com.brimemex.utils.pusk.views.components.grids.ConnectionsGrid;
import com.brimemex.utils.pusk.views.events.InfoBaseLogInEvent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.utils.AuthorizationDataUtil;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;

import java.util.UUID;

public class InfoBaseInfo extends TabInfo {

    private InfoBaseForm infoBaseForm;
    private final ServerServiceHelper serverServiceHelper;
    private AuthorizationDialog authorizationDialog;
    private ServerConfig serverConfig;
    private UUID clusterId;
    private UUID infoBaseId;
    /**
     * Null means the details are not loaded yet or could not be read. While it is non-null,
     * fillInfoForm reuses the form already bound to it instead of asking the server again.
     */
    private IInfoBaseInfo infoBaseInfo = null;

    public InfoBaseInfo(ServerServiceHelper serverServiceHelper) {
        super(serverServiceHelper);
        this.serverServiceHelper = serverServiceHelper;
    }

    @Override
    protected void fillInfoForm() {
        // Only the first display after loadInfo reaches the server. Later visits to the info tab
        // reuse the details loaded before.
        if (infoBaseInfo == null) {
            loadInfoBaseInfo();
        }
        // No info without credentials: ask the user to authenticate
        if (infoBaseInfo == null) {
            configureAuthorizationDialog();
            authorizationDialog.open();
        } else {
            contentHorizontalLayout.add(infoBaseForm);
        }
    }

    @Override
    protected void initConnectionGrid() {
        connectionGrid = new ConnectionsGrid(serverServiceHelper, true);
    }

    @Override
    protected void fillLocksContent() {
        locksGrid.fillGrid(serverConfig, clusterId, infoBaseId);
    }

    @Override
    protected void fillConnectionContent() {
        connectionGrid.fillGrid(serverConfig, clusterId, infoBaseId);
    }

    @Override
    protected void fillSessionContent() {
        sessionGrid.fillGrid(serverConfig, clusterId, infoBaseId);
    }

    public void loadInfo(UUID clusterId, IInfoBaseInfoShort infoBaseInfoShort, ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
        this.infoBaseId = infoBaseInfoShort.getInfoBaseId();
        // Clearing the cache makes the next fillInfoForm fetch details for the new infobase
        // instead of showing the previous one.
        infoBaseInfo = null;
        infoTab.setLabel(infoBaseInfoShort.getName());
        // Badges counted for the previous infobase would be misleading, so all three are removed
        // before the new content is drawn.
        ViewUtil.deleteBadge(sessionsTab);
        ViewUtil.deleteBadge(connectionsTab);
        ViewUtil.deleteBadge(locksTab);
        // Redraws whichever tab is currently selected, so the view shows the new infobase right
        // away without a tab switch.
        setContent(tabs.getSelectedTab());
    }

    private void configureAuthorizationDialog() {
        // The dialog and its listeners are built only once, so repeated opens do not stack
        // handlers. The lambdas read the fields when clicked, so they always use the ids from the
        // latest loadInfo.
        if (authorizationDialog != null) {
            return;
        }
        authorizationDialog = new AuthorizationDialog("Аутентификация в информационной базе");
        authorizationDialog.getOkBtn().addClickListener(e -> {
            AuthorizationCredentials credentials = new AuthorizationCredentials();
            // A false result from writeBean leaves the dialog open so the user can correct the
            // input.
            if (!authorizationDialog.writeBean(credentials)) {
                return;
            }
            infoBaseInfo = serverServiceHelper.getInfoBaseInfo(serverConfig, clusterId, infoBaseId, credentials);
            // A null result, from rejected credentials or a failed fetch, does nothing, and the
            // dialog stays open for another try.
            if (infoBaseInfo != null) {
                AuthorizationDataUtil.addInfoBaseData(serverConfig.getServerKey(), clusterId, infoBaseId, credentials);
                infoBaseForm.bind(serverConfig, clusterId, infoBaseInfo);
                contentHorizontalLayout.add(infoBaseForm);
                authorizationDialog.close();
                ComponentUtil.fireEvent(UI.getCurrent(),
                        new InfoBaseLogInEvent(this, false, clusterId, infoBaseInfo, credentials, serverConfig));
            }
        });
        // Runs only when the dialog closes. If no login filled the form, it switches to the
        // sessions tab so the info tab is not left blank.
        authorizationDialog.addOpenedChangeListener(e -> {
            if (e.isOpened()) {
                return;
            }
            // infoBaseForm already exists here, because fillInfoForm calls loadInfoBaseInfo before
            // it builds the dialog.
            if (infoBaseForm.isEmptyForm()) {
                tabs.setSelectedTab(sessionsTab);
            }
        });
        authorizationDialog.getCancelBtn().addClickListener(e -> authorizationDialog.close());
    }

    private void loadInfoBaseInfo() {
        // The form is created once and reused for every infobase. Only its binding changes on each
        // load.
        if (infoBaseForm == null) {
            infoBaseForm = new InfoBaseForm(serverServiceHelper);
            infoBaseForm.addClassName("padding-form");
        }
        infoBaseInfo = serverServiceHelper.getInfoBaseInfo(serverConfig, clusterId, infoBaseId);
        // Bind runs even when the fetch returned null. isEmptyForm later reads the state this
        // leaves behind.
        infoBaseForm.bind(serverConfig, clusterId, infoBaseInfo);
    }
}
