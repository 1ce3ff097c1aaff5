package com.huawei.hmf.tasks;

/**
 * Stand-in for Huawei's task type (not served by any registry here): the result of a call to HMS
 * Core, once complete either a result or an exception.
 */
public abstract class Task<T> {
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract T getResult();

    public abstract Exception getException();
}
