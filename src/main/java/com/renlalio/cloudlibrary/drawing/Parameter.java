/*
 * Float value with an offset and an enabled flag, read and written through getters and setters.
 * Both constructors start with offset 0 and enabled true.
 */
package com.renlalio.cloudlibrary.drawing;

public class Parameter {

    float value;
    float offset;
    boolean enabled;

    public Parameter(float v) {
        value = v;
        enabled = true;
        offset = 0.0f;
    }

    public Parameter() {
        value = 0.0f;
        offset = 0.0f;
        enabled = true;
    }

    public float getValue() {
        return value;
    }

    public float getOffset() {
        return offset;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
