package com.raltalix.digivents.application.services;

/**
 * The back end's answer envelope: status "ok" with a result, or an error message.
 */
public class ServiceResponse<T> {
    public String status;
    public String error;
    public T result;
}
