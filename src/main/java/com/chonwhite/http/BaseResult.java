package com.chonwhite.http;

/**
 * The envelope part of every reply: a code (0 means success) and a readable desc.
 */
public abstract class BaseResult {

    private int code;
    private String desc;

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{code=" + code + ", desc=" + desc + "}";
    }
}
