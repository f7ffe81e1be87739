package com.sun.media.jmc.type;

/**
 * A protocol that media can be read over.
 */
public class ProtocolType {
}
