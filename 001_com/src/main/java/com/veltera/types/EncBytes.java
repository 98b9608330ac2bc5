package com.veltera.types;

public interface EncBytes {
    byte C_0 = 0;

    byte C_9 = 0;

    byte C_B = 0;

    byte C_C = 0;

    byte C_COMMA = 0;

    byte C_D = 0;

    byte C_MINUS = 0;

    byte C_PLUS = 0;

    byte C_POINT = 0;

    byte C_R = 0;

    byte C_SLASH = 0;

    byte C_SPACE = 0;

    byte C_STAR = 0;
}
