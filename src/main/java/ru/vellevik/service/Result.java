package ru.vellevik.service;

/**
 * Integer result passed back through a parameter: an error flag, an error code or a byte count.
 */
public class Result {
    public int mRes;

    public Result() {
        mRes = 0;
    }
}
