package com.apptimize;

/**
 * Holds the task RunnableDelegateTask runs. Nothing in the SDK creates one; only the member it uses stands here.
 */
class RunnableHolder {
    /**
     * Null until assigned; RunnableDelegateTask reads it when it runs.
     */
    Runnable runnable;
}
