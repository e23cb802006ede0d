package kd.sit.sitbp.common.util;

/**
 * Stand-in for the salary-tax base module's result of a call: success, message and data.
 */
public class BaseResult<T> {

    private final boolean success;

    private final String message;

    private final T data;

    public BaseResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
