/*
 * Holds a byte array with one cursor shared by reads and writes, and treats the furthest position
 * written as the readable size. Buffers from createWithSize own their array and grow when a write
 * runs out of room. Buffers from createWithData hold a copy of the input and reject writes that do
 * not fit. Multi-byte values pass through ICCommon's endian converters unless the little-endian
 * flag is set, so writer and reader must agree on it.
 */
package cn.galvilio.icdevicemanager.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ICStreamBuffer {
    public enum ICStreamBufferSeek {
        IC_STREAM_BUFFER_SEEK_BEGIN,
        IC_STREAM_BUFFER_SEEK_CUR,
        IC_STREAM_BUFFER_SEEK_END,
    }

    private byte[] m_pCur;
    /**
     * Furthest written position, raised only by RecordSize; reads stop here, not at capacity.
     */
    private Integer m_nSize;
    private Integer m_nCapacity;
    private Integer m_nPos;
    /**
     * True only for createWithSize buffers; it decides whether writes may call Resize.
     */
    private boolean m_bCanFree;
    private boolean m_bLittle;
    public static ICStreamBuffer createWithSize(Integer nSize) {
        ICStreamBuffer streamBuffer = new ICStreamBuffer();
        streamBuffer.initWithSize(nSize);
        return streamBuffer;
    }

    /**
     * The input is copied, so later changes to source do not reach the buffer.
     */
    public static ICStreamBuffer createWithData(byte[] source) {
        ICStreamBuffer streamBuffer = new ICStreamBuffer();
        streamBuffer.initWithData(source);
        return streamBuffer;
    }

    private void innerInit() {
        m_nCapacity = 0;
        m_nPos = 0;
        m_bCanFree = false;
        m_nSize = 0;
        m_bLittle = false;
    }

    private void initWithSize(Integer nSize) {
        innerInit();
        m_bCanFree = true;
        m_nCapacity = nSize;
        m_pCur = new byte[nSize];
    }

    private void initWithData(byte[] source) {
        innerInit();

        m_bCanFree = false;
        m_nCapacity = source.length;
        m_nSize = m_nCapacity;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
                m_nSize);
        byteArrayOutputStream.write(source, 0, source.length);
        m_pCur = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0..255, so a stored 0xF0 gives 240, not -16. At the end it returns 0 without moving,
     * so a zero byte and the end of data look alike.
     */
    public int ReadByte() {
        if (this.isEOF())
            return 0;

        int value = m_pCur[m_nPos];
        m_nPos += 1;

        return value & 0xff;
    }

    /**
     * Bytes are combined high byte first, then converted by ICCommon when the little-endian flag
     * is off. With fewer than two bytes left it returns 0 and keeps the position.
     */
    public int ReadShort() {
        if (m_nPos + 2 > m_nSize)
            return 0;

        int value = ((m_pCur[m_nPos] & 0xff) << 8)
                | (m_pCur[m_nPos + 1] & 0xff);

        if (m_bLittle == false) {
            value = ICCommon.ConvertShortEndian(value);
        }

        m_nPos += 2;

        return value & 0xffff;
    }

    public int ReadInt() {
        if (m_nPos + 4 > m_nSize)
            return 0;

        int value = ((m_pCur[m_nPos] & 0xff) << 24)
                | ((m_pCur[m_nPos + 1] & 0xff) << 16)
                | ((m_pCur[m_nPos + 2] & 0xff) << 8)
                | (m_pCur[m_nPos + 3] & 0xff);

        if (m_bLittle == false) {
            value = ICCommon.ConvertIntEndian(value);
        }

        m_nPos += 4;

        return value;
    }

    /**
     * Copies the smaller of the remaining bytes and nLen into the start of buff. For example, size
     * 10, position 7 and nLen 5 copies 3 bytes and returns 3.
     */
    public int Read(byte[] buff, Integer nLen) {
        int nCanRead = m_nSize - m_nPos;
        if (nCanRead > nLen) {
            nCanRead = nLen;
        }
        if (nCanRead <= 0)
            return 0;

        for (int i = m_nPos; i < m_nPos + nCanRead; i++) {
            buff[i - m_nPos] = m_pCur[i];
        }

        m_nPos += nCanRead;

        return nCanRead;
    }

    /**
     * The >= check keeps one spare byte, so capacity 8 at position 7 already grows by Resize(128).
     * A borrowed buffer returns 0 and writes nothing.
     */
    public int WriteByte(byte value) {
        if (m_nPos + 1 >= m_nCapacity) {
            if (!m_bCanFree)
                return 0;
            if (!Resize(128))
                return 0;
        }
        m_pCur[m_nPos] = value;
        m_nPos += 1;
        this.RecordSize();

        return 1;
    }

    public int WriteShort(short value) {
        if (m_nPos + 2 >= m_nCapacity) {
            if (!m_bCanFree)
                return 0;
            if (!Resize(128))
                return 0;
        }

        int write = 0xffff & value;

        if (m_bLittle == false) {
            write = ICCommon.ConvertShortEndian(value);
        }

        m_pCur[m_nPos] = (byte) (write >> 8 & 0xffff);
        m_pCur[m_nPos + 1] = (byte) (write & 0xff);
        m_nPos += 2;
        this.RecordSize();

        return 2;
    }

    public int WriteInt(int value) {
        if (m_nPos + 4 >= m_nCapacity) {
            if (!m_bCanFree) {
                return 0;
            }
            if (!Resize(128)) {
                return 0;
            }
        }

        int write = value;

        if (m_bLittle == false) {
            write = ICCommon.ConvertIntEndian(value);
        }

        m_pCur[m_nPos] = (byte) (write >> 24 & 0xffffffff);
        m_pCur[m_nPos + 1] = (byte) (write >> 16 & 0xffff);
        m_pCur[m_nPos + 2] = (byte) (write >> 8 & 0xffff);
        m_pCur[m_nPos + 3] = (byte) (write & 0xff);

        m_nPos += 4;
        this.RecordSize();

        return 4;
    }

    /**
     * Grows by the data length instead of 128; a borrowed buffer without room returns 0.
     */
    public int WriteData(byte[] source) {
        int wantWriteLen = source.length;

        if (wantWriteLen <= 0 || m_nPos + wantWriteLen >= m_nCapacity) {
            if (!m_bCanFree) {
                return 0;
            }

            if (!Resize(wantWriteLen)) {
                return 0;
            }

        }
        for (int i = 0; i < wantWriteLen; i++) {
            m_pCur[m_nPos + i] = source[i];
        }

        this.m_nPos += wantWriteLen;
        this.RecordSize();

        return wantWriteLen;
    }

    public void Skip(int nCount) {
        m_nPos += nCount;
    }

    public int GetPosition() {
        return m_nPos;
    }

    public int GetCapacity() {
        return m_nCapacity;
    }

    public int GetSize() {
        return m_nSize;
    }

    /**
     * Offsets are relative to 0, the cursor or the written size, not capacity. Nothing is clamped,
     * and reads beyond the size return 0.
     */
    public int Seek(ICStreamBufferSeek seek, int offset) {
        switch (seek) {
            case IC_STREAM_BUFFER_SEEK_BEGIN:
                m_nPos = 0;
                m_nPos += offset;
                break;
            case IC_STREAM_BUFFER_SEEK_CUR:
                m_nPos += offset;
                break;
            case IC_STREAM_BUFFER_SEEK_END:
                m_nPos = m_nSize;
                m_nPos += offset;
                break;
        }

        return m_nPos;
    }

    public void Close() {
        this.Clear();
        if (m_bCanFree) {
            m_pCur = null;
        }
        m_nPos = 0;
        m_pCur = null;
        m_nCapacity = 0;
        m_nSize = 0;
    }

    /**
     * Keeps the array and capacity, so the buffer can be refilled from the start.
     */
    public void Clear() {
        m_nSize = m_nPos = 0;
    }

    public byte[] GetBuffer() {
        return this.GetBuffer(0, m_nSize);
    }

    /**
     * Returns a new copy, or null when the range passes the written size.
     */
    public byte[] GetBuffer(int nStart, int nLen) {
        if (nStart + nLen > m_nSize) {
            return null;
        }

        byte[] data = new byte[nLen];

        System.arraycopy(m_pCur, nStart, data, 0, nLen);

        return data;
    }

    public void Rewind() {
        m_nPos = 0;
    }

    public void SetLittleEndian(boolean bLittle) {
        m_bLittle = bLittle;
    }

    public boolean IsLittleEndian() {
        return m_bLittle;
    }

    /**
     * New capacity is (capacity + extra) / 4 * 8 in integer math, so 16 and 128 give 288. Only the
     * written bytes are copied into the new array.
     */
    public boolean Resize(int nExternSize) {
        int newCapacity = ((m_nCapacity + nExternSize) / 4) * 8;
        byte[] grown = new byte[newCapacity];

        System.arraycopy(m_pCur, 0, grown, 0, m_nSize);
        m_nCapacity = newCapacity;
        m_pCur = grown;
        return true;
    }

    /**
     * Size only grows, so rewriting earlier bytes after a Seek never shrinks it.
     */
    public void RecordSize() {
        if (m_nPos > m_nSize) {
            m_nSize = m_nPos;
        }
    }

    public boolean isEOF() {
        return m_nPos >= m_nSize;
    }
}
