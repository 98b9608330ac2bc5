package com.veltera.rts;

import java.sql.Connection;

public interface MyDataSource {
    Connection connect(String a0, String a1, String a2);
}
