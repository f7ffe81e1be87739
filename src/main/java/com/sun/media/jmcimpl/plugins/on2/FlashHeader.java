/*
 * Holds the values readHeader reads from the start of an FLV stream.
 */
package com.sun.media.jmcimpl.plugins.on2;

class FlashHeader {
  byte signature[] = new byte[3];
  byte version;
  byte flags;
  int offset;
}
