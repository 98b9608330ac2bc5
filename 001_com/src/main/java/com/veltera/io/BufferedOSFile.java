package com.veltera.io;

import IT.gallaza.isam.OSFile;

public class BufferedOSFile extends OSFile {

}
