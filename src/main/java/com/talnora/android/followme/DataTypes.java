/*
 * Holds one theme variable as a public, mutable pair of name and value.
 */
package com.talnora.android.followme;

public class DataTypes {
    public static class ThemeVariable {
        public String name;
        public String value;

        public ThemeVariable(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
