package secure.storage

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.ShortBufferException

/**
 * an input stream that passes the source input stream through the given cipher
 *
 * The source is read in chunks of 16 KiB, each of which is handed to the update method of the cipher.
 */

class CipherStream(

    private val input: InputStream,

    private val cipher: Cipher

) : FilterInputStream(input) {

    /**
     * Set once the source hits end of stream and doFinal has run. After that fillBuffer returns -1
     * and close skips doFinal.
     */
    private var finished = false

    private val inBuffer = ByteArray(16 * 1024)

    /**
     * The buffer used internally by this stream
     */
    private var outBuffer: ByteArray? = null

    /**
     * how many bytes are already served to the consumer
     */
    private var readPos = 0

    /**
     * how many bytes have been placed in the out buffer
     */
    private var outLength = 0

    private var closed = false

    /**
     * Fill buffer.
     *
     * @return the number of bytes found in <code>outBuffer</code> or -1 if no
     * further bytes could be found.
     */
    private fun fillBuffer(): Int {
        if (finished) {
            return -1
        }
        outLength = 0
        readPos = 0
        // Sized for a full input chunk, so update and doFinal cannot overflow. For encryption of
        // 16384 bytes this is at least 16400, including the tag.
        val outputSize = cipher.getOutputSize(inBuffer.size)
        // if a buffer already exists, we check if the buffer is large enough for the output
        if (outBuffer?.let { it.size < outputSize } != false) {
            outBuffer = ByteArray(outputSize)
        }
        val count = input.read(inBuffer)
        if (count == -1) {
            finished = true
            try {
                // GCM decryption may hold back all plaintext until this call verifies the tag, so
                // earlier update calls can return 0.
                outLength = cipher.doFinal(outBuffer!!, 0)
            } catch (e: IllegalBlockSizeException) {
                // should never happen
                outBuffer = null
                throw IOException(e)
            } catch (e: BadPaddingException) {
                // for a tampered message this aead tag does not match
                outBuffer = null
                // AEADBadTagException is a BadPaddingException, so a tag mismatch lands here.
                throw IOException(e)
            } catch (e: ShortBufferException) {
                // should never happen
                outBuffer = null
                throw IllegalStateException("ShortBufferException is not expected", e)
            }
        } else {
            try {
                outLength = cipher.update(inBuffer, 0, count, outBuffer!!, 0)
            } catch (e: IllegalStateException) {
                // thrown if the cipher itself is in an illegal state, rethrowing this
                outBuffer = null
                throw e
            } catch (e: ShortBufferException) {
                // should never happen
                outBuffer = null
                throw IllegalStateException("ShortBufferException is not expected", e)
            }
        }
        return outLength
    }

    /*
     * @see java.io.FilterInputStream#available()
     */
    override fun available(): Int {
        // Counts only output already buffered, never bytes still in the source.
        return outLength - readPos
    }

    /**
     * Check whether the stream needs to be closed.
     *
     * @see java.io.FilterInputStream#close()
     */
    override fun close() {
        if (closed) {
            return
        }
        closed = true
        input.close()
        // Closing before end of stream still finalizes the cipher. Only a tag mismatch is
        // reported; other finalization errors are dropped.
        if (!finished) {
            try {
                cipher.doFinal()
            } catch (e: BadPaddingException) {
                if (e is AEADBadTagException) {
                    // for a tampered message this aead tag does not match
                    throw IOException(e)
                }
            } catch (e: IllegalBlockSizeException) {
                if (e is AEADBadTagException) {
                    throw IOException(e)
                }
            }
        }
        // After close, available returns 0.
        readPos = 0
        outLength = 0
    }

    /**
     * The cipher stream does not support mark and reset.
     *
     * @see java.io.FilterInputStream#markSupported()
     */
    override fun markSupported(): Boolean {
        return false
    }

    /*
     * @see java.io.FilterInputStream#read()
     */
    override fun read(): Int {
        if (readPos >= outLength) {
            var bytes = 0
            // A chunk may yield 0 output bytes. Each turn reads more input, and fillBuffer returns
            // -1 at the end, so the loop stops.
            while (bytes == 0) {
                bytes = fillBuffer()
            }
            if (bytes == -1) {
                return -1
            }
        }
        // Masking keeps bytes in 0..255, so 0xFF is not mistaken for -1.
        return outBuffer!![readPos++].toInt() and 0xFF
    }

    /*
     * @see java.io.FilterInputStream#skip(long)
     */
    override fun skip(n: Long): Long {
        var bytesSkipped = n
        // Skips only within buffered output and never reads more input. For example, with
        // outLength 100 and readPos 90, skip(50) returns 10.
        if (bytesSkipped > outLength - readPos) {
            bytesSkipped = (outLength - readPos).toLong()
        }
        // A negative n skips nothing.
        if (bytesSkipped < 0) {
            return 0
        }
        readPos += bytesSkipped.toInt()
        return bytesSkipped
    }

    /*
     * @see java.io.FilterInputStream#read(byte[])
     */
    override fun read(buffer: ByteArray): Int {
        return read(buffer, 0, buffer.size)
    }

    /*
     * @see java.io.FilterInputStream#read(byte[], int, int)
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (readPos >= outLength) {
            var bytes = 0
            while (bytes == 0) {
                bytes = fillBuffer()
            }
            if (bytes == -1) {
                return -1
            }
        }
        // The buffer is refilled before this check, so a zero-length read can still consume input.
        if (length <= 0) {
            return 0
        }
        var bytesRead = length
        // Copies at most what remains. With 10 bytes left and length 4096, 10 are returned.
        if (bytesRead >= outLength - readPos) {
            bytesRead = outLength - readPos
        }
        System.arraycopy(outBuffer!!, readPos, buffer, offset, bytesRead)
        readPos += bytesRead
        return bytesRead
    }
}
