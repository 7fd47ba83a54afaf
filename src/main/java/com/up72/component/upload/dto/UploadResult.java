/*
 * Holds the outcome of an operation as a success flag, a message and an optional payload. build
 * runs a Command and turns its return value or its exception into a result, so callers get a
 * result instead of a thrown exception. The setters return this, so calls can be chained.
 */
package com.up72.component.upload.dto;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UploadResult<T> implements Serializable {
    private static final long serialVersionUID = -6681069801029350974L;
    /**
     * Shared by all instances and used only by build to record the exception of a failing command.
     */
    static Log log = LogFactory.getLog(UploadResult.class);
    private boolean success;
    private String message;
    private T data;

    public UploadResult() {
    }

    /**
     * Fills in a default message that matches the flag, so callers that give only the flag still
     * get a text to show.
     */
    public UploadResult(boolean success) {
        this.success = success;
        if (this.success) {
            this.setMessage("操作成功");
        } else {
            this.setMessage("操作失败");
        }
    }

    public UploadResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /**
     * On success the message stays null and only data is set; on failure data stays null and the
     * message is the exception's message, which may itself be null.
     */
    public static <D> UploadResult<D> build(Command<D> cmd) {
        D data = null;
        UploadResult<D> result = new UploadResult<D>();
        try {
            data = cmd.execute();
            result.setSuccess(true);
            result.setData(data);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    public interface Command<D> {
        D execute();
    }

    public boolean isSuccess() {
        return success;
    }

    public UploadResult setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public UploadResult setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * A null payload is replaced by an empty string cast to T and stored, so every later call
     * returns that same value.
     */
    public T getData() {
        if (data == null) {
            data = (T) "";
        }
        return data;
    }

    public UploadResult setData(T data) {
        this.data = data;
        return this;
    }

}
