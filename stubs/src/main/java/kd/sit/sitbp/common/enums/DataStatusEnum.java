package kd.sit.sitbp.common.enums;

/**
 * Stand-in for the salary-tax base module's data status of a version.
 */
public enum DataStatusEnum {
    DRAFT("-3"), TO_EFFECT("0"), EFFECTING("1"), EXPIRED("2");

    private final String code;

    DataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
