/*
 * A generic answer envelope; the caller picks the type T of data, and the bean accessors let a
 * JSON mapper fill it.
 */
package com.pelvador.zhike.data;

/**
 * Envelope of every server answer: {"code":200,"msg":"...","data":...}; code 200 means success.
 */
public class ResponseJe<T> {

    /**
     * Stays 0 when the answer carries no code, which differs from the success value.
     */
    private int code;

    private String msg;

    private T data;

    public ResponseJe() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
