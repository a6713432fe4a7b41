/*
 * Declares callbacks for an archive read: start and stop, the current operation, log set and
 * append, notify, and sleep switching.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

/**
 * Интерфейс для обеспечения процесса чтения архива
 */
public interface IReadArchiveMessenger {
    void start();
    void stop();
    void operation(String strOperation);
    void enableSleep(boolean isEnable);
    void setlog(String strMsg);
    void appendlog(String strMsg);
    void notify(String strNotify);

}
