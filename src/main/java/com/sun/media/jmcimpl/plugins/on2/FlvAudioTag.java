/*
 * Unpacks the one-byte header at the start of each FLV audio tag body into four fields and names
 * them for display. FlvParser.readAudioPacket uses the format field to decide whether the body is
 * kept.
 */
package com.sun.media.jmcimpl.plugins.on2;

import java.io.DataInput;
import java.io.IOException;

class FlvAudioTag {
  byte format;
  static final byte LINEAR_PCM_PLATFORM_ENDIAN = 0;
  static final byte ADPCM = 1;
  static final byte MP3 = 2;
  static final byte LINEAR_PCM_LITTLE_ENDIAN = 3;
  static final byte NELLYMOSER_16_KHZ_MONO = 4;
  static final byte NELLYMOSER_8_KHZ_MONO = 5;
  static final byte NELLYMOSER = 6;
  static final byte G_711_ALAW = 7;
  static final byte G_711_MULAW = 8;
  static final byte reserved = 9;
  static final byte AAC = 10;
  static final byte MP3_8_KHZ = 14;
  static final byte DEVICE_SPECIFIC = 15;

  byte rate;
  static final byte SAMPLERATE_5_5_KHZ = 0;
  static final byte SAMPLERATE_11_KHZ = 1;
  static final byte SAMPLERATE_22_KHZ = 2;
  static final byte SAMPLERATE_44_KHZ = 3;

  byte sampleSize;
  static final byte BPS_8 = 0;
  static final byte BPS_16 = 1;

  byte type;
  static final byte MONO = 0;
  static final byte STEREO = 1;

  /**
   * Consumes exactly one byte and returns 1, the count of bytes read. Each field is masked before
   * the shift, so it stays nonnegative; for example 0x2F gives format 2, rate 3, sampleSize 1 and
   * type 1.
   */
  int readTag(DataInput is) throws IOException {
    byte b = is.readByte();

    format     = (byte)((b & 0xF0) >> 4); // bits 7..4
    rate       = (byte)((b & 0xC) >> 2);  // bits 3..2
    sampleSize = (byte)((b & 2) >> 1);    // bit 1
    type       = (byte)(b & 1);           // bit 0
    return 1;
  }

  static String formatNames[] = {
    "LINEAR_PCM_PLATFORM_ENDIAN",
    "ADPCM",
    "MP3",
    "LINEAR_PCM_LITTLE_ENDIAN",
    "NELLYMOSER_16_KHZ_MONO",
    "NELLYMOSER_8_KHZ_MONO",
    "NELLYMOSER",
    "G_711_ALAW",
    "G_711_MULAW",
    "Reserved",
    "AAC"
  };
  static String rateNames[] = {
    "5.5 kHz",
    "11 kHz",
    "22kHz",
    "44 kHz"
  };
  public String toString() {
    String s = new String("Audio: format:");

    // formatNames covers codes 0 to 10 only. The 4-bit field can also hold 11 to 13, and those
    // fall through to the unknown branch.
    if(format >= 0 && format <= 10)
      s += formatNames[format];
    else if(format == MP3_8_KHZ)
      s += "MP3 at 8 kHz";
    else if(format == DEVICE_SPECIFIC)
      s += "device specific";
    else s += "unknown(" + format + ")";

    // rate is a 2-bit field from 0 to 3, so it always indexes rateNames within bounds.
    s += ", rate: " + rateNames[rate];
    s += ", ";
    if(sampleSize == BPS_8)
      s += "8";
    else s += "16";
    s += "bits per sample, ";

    if(type == MONO)
      s += "Mono";
    else s += "Stereo";

    return s;
  }
}
