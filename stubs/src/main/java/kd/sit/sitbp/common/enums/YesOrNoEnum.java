package kd.sit.sitbp.common.enums;

/**
 * Stand-in for the salary-tax base module's yes/no flag.
 */
public enum YesOrNoEnum {
    YES("1"), NO("0");

    private final String code;

    YesOrNoEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
