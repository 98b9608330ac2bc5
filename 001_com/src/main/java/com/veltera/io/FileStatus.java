package com.veltera.io;

public interface FileStatus {

}
