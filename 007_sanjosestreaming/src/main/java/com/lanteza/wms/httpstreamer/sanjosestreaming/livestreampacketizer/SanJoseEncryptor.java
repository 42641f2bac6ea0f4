package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;

/**
 * Encrypts the blocks of an HDS fragment with AES-128 CBC; until it is initialised with a key it encrypts nothing and
 * the blocks stay as they are.
 */
public class SanJoseEncryptor extends EncryptorAES128Chunk
{
}
