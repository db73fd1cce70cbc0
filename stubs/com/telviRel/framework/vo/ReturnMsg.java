package com.telviRel.framework.vo;

/**
 * Stand-in for the maker's framework class ReturnMsg, which no registry serves: the answer of
 * every /tfupdate route and of BaseUpload, written out by Spring as JSON.
 */
public class ReturnMsg {

    private final boolean success;
    private final String msg;
    private final Object data;

    private ReturnMsg(boolean success, String msg, Object data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public static ReturnMsg consSuccess(Object data, String msg) {
        return new ReturnMsg(true, msg, data);
    }

    public static ReturnMsg consFail(String msg) {
        return new ReturnMsg(false, msg, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
