/*
 * Parses a level from a byte array with big-endian DataInputStream reads into groups of four-value
 * records, frames packed into flat short arrays, grid dimensions and sequences of shorts. Sections
 * follow one another with no markers, so every read must match the byte layout exactly. Any
 * exception is printed and swallowed, leaving later fields null or zero.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class LevelData {
    public int groupCount;
    public short[] groupSizes;
    public short[][][] groups;
    public short frameCount;
    public short[][] frames;
    public int sequenceCount;
    public short[][] sequences;
    public int gridWidth;
    public int gridHeight;
    
    public LevelData(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(byteStream);
            // Counts read with readByte are signed, so groupCount is at most 127.
            groupCount = stream.readByte();
            groupSizes = new short[groupCount];
            groups = new short[groupCount][][];
            
            for (int i = 0; i < groupCount; i++) {
                groupSizes[i] = stream.readShort();
                short[][] group = new short[groupSizes[i]][4];
                for (int j = 0; j < groupSizes[i]; j++) {
                    // Each record is two shorts followed by two signed bytes.
                    group[j][0] = stream.readShort();
                    group[j][1] = stream.readShort();
                    group[j][2] = (short) stream.readByte();
                    group[j][3] = (short) stream.readByte();
                }
                groups[i] = group;
            }
            
            frameCount = stream.readShort();
            frames = new short[frameCount][];
            
            for (int i = 0; i < frameCount; i++) {
                // A frame holds the layer count, five values per layer, a flag, four values
                // present only when the flag is set, and four more. The array is sized for the
                // flagged case: with 2 layers it has 20 entries and the flag at 11; flagged frames
                // put the last four values at 16 to 19, unflagged ones at 12 to 15, leaving 16 to
                // 19 as 0.
                short layerCount = (short) stream.readByte();
                frames[i] = new short[1 + layerCount * 5 + 8 + 1];
                frames[i][0] = layerCount;
                for (int j = 0; j < layerCount; j++) {
                    frames[i][1 + j * 5] = (short) stream.readByte();
                    frames[i][2 + j * 5] = stream.readShort();
                    frames[i][3 + j * 5] = (short) stream.readByte();
                    frames[i][4 + j * 5] = (short) stream.readByte();
                    frames[i][5 + j * 5] = (short) stream.readByte();
                }
                int offset = 1 + layerCount * 5;
                if (stream.readBoolean()) {
                    frames[i][offset] = 1;
                } else {
                    frames[i][offset] = 0;
                }
                offset++;
                if (frames[i][offset - 1] == 1) {
                    frames[i][offset] = (short) stream.readByte();
                    offset++;
                    frames[i][offset] = (short) stream.readByte();
                    offset++;
                    frames[i][offset] = (short) stream.readByte();
                    offset++;
                    frames[i][offset] = (short) stream.readByte();
                    offset++;
                }
                frames[i][offset] = (short) stream.readByte();
                offset++;
                frames[i][offset] = (short) stream.readByte();
                offset++;
                frames[i][offset] = (short) stream.readByte();
                offset++;
                frames[i][offset] = (short) stream.readByte();
            }
            
            gridWidth = stream.readByte();
            gridHeight = stream.readByte();
            sequenceCount = stream.readShort();
            sequences = new short[sequenceCount][];
            
            for (int i = 0; i < sequenceCount; i++) {
                byte size = stream.readByte();
                sequences[i] = new short[size];
                for (int j = 0; j < size; j++) {
                    sequences[i][j] = stream.readShort();
                }
                // Each sequence is followed by a byte and a boolean that are read only to move
                // past them.
                stream.readByte();
                stream.readBoolean();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public LevelData() {
    }
}
