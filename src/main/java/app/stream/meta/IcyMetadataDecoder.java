/*
 * Turns ICY stream metadata, text made of key='value'; pairs, into a media3 IcyInfo entry. decode
 * first converts the bytes to text with decodeText, trying UTF-8 and then ISO-8859-1. It then
 * copies the raw bytes and scans the text for StreamTitle and StreamUrl values. Both charset
 * decoders are instance state reused on every call, so decodeText resets them and rewinds the
 * buffer on each exit.
 */
package app.stream.meta;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.MetadataInputBuffer;
import androidx.media3.extractor.metadata.SimpleMetadataDecoder;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import com.google.common.base.Ascii;
import com.google.common.base.Charsets;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IcyMetadataDecoder extends SimpleMetadataDecoder {
    /**
     * Group 1 is the shortest key before =' and group 2 the shortest value before ';, so a value
     * containing '; is cut there. Flag 32 is Pattern.DOTALL, which lets values span line breaks.
     * For StreamTitle='A';StreamUrl='B'; the two matches give StreamTitle/A and then StreamUrl/B.
     */
    private static final Pattern METADATA_PATTERN = Pattern.compile("(.+?)='(.*?)';", 32);
    private final CharsetDecoder latin1Decoder;
    private final CharsetDecoder utf8Decoder;

    public IcyMetadataDecoder() {
        this.utf8Decoder = Charsets.UTF_8.newDecoder();
        this.latin1Decoder = Charsets.ISO_8859_1.newDecoder();
    }

    /**
     * Returns the text, or null when neither decoder accepts the bytes.
     */
    private String decodeText(ByteBuffer buffer) {
        String utf8String;
        try {
            utf8String = this.utf8Decoder.decode(buffer).toString();
        } catch (java.nio.charset.CharacterCodingException e) {
            // The failed attempt left the decoder mid-state and moved the buffer position, so both
            // are restored before Latin-1 retries from byte 0.
            this.utf8Decoder.reset();
            ((Buffer) buffer).rewind();
            try {
                String latin1String = this.latin1Decoder.decode(buffer).toString();
                this.latin1Decoder.reset();
                ((Buffer) buffer).rewind();
                return latin1String;
            } catch (java.nio.charset.CharacterCodingException e2) {
                this.latin1Decoder.reset();
                ((Buffer) buffer).rewind();
                return null;
            } catch (Throwable th) {
                this.latin1Decoder.reset();
                ((Buffer) buffer).rewind();
                throw th;
            }
        } catch (Throwable th2) {
            this.utf8Decoder.reset();
            ((Buffer) buffer).rewind();
            throw th2;
        }
        // Rewinding lets decode copy the same bytes again after the text has been read.
        this.utf8Decoder.reset();
        ((Buffer) buffer).rewind();
        return utf8String;
    }

    @Override
    protected Metadata decode(MetadataInputBuffer dataContainer, ByteBuffer buffer) {
        String decodedString = decodeText(buffer);
        // decodeText left the position at 0, so get copies bytes 0 to limit-1. The raw bytes are
        // kept even when the text can't be parsed.
        byte[] rawMetadata = new byte[buffer.limit()];
        buffer.get(rawMetadata);
        // Undecodable text yields an entry holding only the raw bytes.
        if (decodedString == null) {
            return new Metadata(new Metadata.Entry[] {new IcyInfo(rawMetadata, null, null)});
        }
        Matcher matcher = METADATA_PATTERN.matcher(decodedString);
        String streamTitle = null;
        String streamUrl = null;
        int matchSearchOffset = 0;
        // find(offset) resets the matcher and searches from offset. Each match is at least five
        // characters long, so the offset always advances and the loop ends.
        while (matcher.find(matchSearchOffset)) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            if (key != null) {
                // Keys are matched case-insensitively in ASCII, so STREAMTITLE and streamTitle
                // both set the title. A repeated key keeps its last value, and other keys are
                // ignored.
                String lowerCaseKey = Ascii.toLowerCase(key);
                switch (lowerCaseKey) {
                    case "streamurl":
                        streamUrl = value;
                        break;
                    case "streamtitle":
                        streamTitle = value;
                        break;
                    default:
                        break;
                }
            }
            matchSearchOffset = matcher.end();
        }
        // Keys never seen stay null. Text with no matching pairs gives an entry with null title
        // and URL.
        return new Metadata(new Metadata.Entry[] {new IcyInfo(rawMetadata, streamTitle, streamUrl)});
    }
}
