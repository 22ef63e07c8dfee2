/*
 * Report requests end in onReportSuccess or one of the ManagerListener failure calls.
 */
package com.garbevan.api.manager;

public interface ReportManagerListener extends ManagerListener {

    public void onReportSuccess();
}
