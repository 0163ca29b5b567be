package com.ibm.security.jgss;

/**
 * Debug output of the GSS classes, printed to standard output when the level
 * set by the system property com.ibm.security.jgss.debug reaches the level asked.
 */
public class Debug {

    private static final int LEVEL = Integer.getInteger("com.ibm.security.jgss.debug", 0);

    public boolean on() {
        return LEVEL > 0;
    }

    public boolean on(int level) {
        return LEVEL >= level && LEVEL > 0;
    }

    public void out(int level, String text) {
        if (on(level)) {
            System.out.println(text);
        }
    }

    public void out(int level, byte[] data) {
        if (on(level)) {
            StringBuilder sb = new StringBuilder();
            if (data != null) {
                for (int i = 0; i < data.length; i++) {
                    sb.append(String.format("%02x", data[i] & 0xFF));
                    sb.append((i % 16 == 15) ? '\n' : ' ');
                }
            }
            System.out.println(sb.toString().trim());
        }
    }
}
