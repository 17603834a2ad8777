package com.me.osd.server.tftp;

/**
 * Common type of the TFTP client, server and transfer classes.
 */
interface TFTPDefaultConstants {
}
