/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.dataentity.entity;

import java.io.Serializable;

/** Multi-language text; the stand-in holds a single value. */
public class LocaleString implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
