package com.veltera.rts;

import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;

public class EsqlCursor {
    public String name;

    public EsqlCursor(String a0, int a1, Object a2) {
    }

    public void bindCol(CobolVar a0, int a1, int a2, NumericVar a3, NumericVar a4) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void callExecuteHook(String a0, PreparedStatement a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void close() throws SQLException {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void deleteRow() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int fetch(int a0, boolean a1, int a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getHandle() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getHoldability() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public String getQuery() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public String getQueryLog() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getRowCount() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getType() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public SQLWarning getWarnings() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean hasNullResult() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean is(String a0, Object a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean isCursorOutEnd() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean isDeleteUpdate() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean open(Connection a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void setHoldability(int a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void setParam(CobolVar a0, int a1, int a2, NumericVar a3, NumericVar a4, String a5) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void setParams(PreparedStatement a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void setPrepare(EsqlPrepare a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void setQuery(String a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void setUpdatable() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void updateCol(CobolVar a0, String a1, int a2, int a3, NumericVar a4, NumericVar a5) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void updateNull(String a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void updateRow() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
