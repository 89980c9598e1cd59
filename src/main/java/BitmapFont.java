/*
 * Loads a proportional bitmap font from a resource holding six-byte glyph descriptors followed by
 * a PNG sheet, and draws strings with it. The constructor splits the resource into a 256-entry
 * descriptor table indexed by character code and an Image. drawString resolves the anchor, using
 * measureWidth for horizontal alignment. drawGlyphs then clips the whole sheet to one glyph
 * rectangle at a time.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    private Image image;
    /**
     * Entries are null or {sheet x, sheet y, width, height, vertical offset below the drawing y},
     * as drawGlyphs uses them.
     */
    private int[][] glyphs;
    private int spacing = 1;
    /**
     * Used only to shift y for BOTTOM and VCENTER anchors.
     */
    private int lineHeight;

    public static BitmapFont load(String filename, int lineHeight) throws IOException {
		return new BitmapFont(filename, lineHeight);
	}

    
    private BitmapFont(String filename, int lineHeight) throws IOException {
    
        this.lineHeight = lineHeight;
		
        InputStream is = getClass().getResourceAsStream(filename);

        // If the file didn't exist, construction failed
        if (is == null) {
            throw new IOException();
        }

        // The whole resource is read into memory because the number of descriptors is known only
        // once the image data is found. A read error is only printed, keeping the bytes already
        // copied.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
        byte[] chunk = new byte[1024];
        for (int n = is.read(chunk); n != -1; n = is.read(chunk)) {
        	bytes.write(chunk, 0, n);
        }
        } catch (IOException e) {
			e.printStackTrace();
		}
        byte[] buffer = bytes.toByteArray();
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Extract the descriptors
		glyphs = new int[256][]; 
		int index = 0;
		// Each record is the character code then its five values. The scan stops when the four PNG
		// signature bytes appear at a record boundary, so the image must start at a multiple of
		// six bytes. A code listed twice keeps its last record.
		while ((buffer[index] & 0xff) != 0x89 || (buffer[index+1] & 0xff) != 0x50 ||
				(buffer[index+2] & 0xff) != 0x4E || (buffer[index+3] & 0xff) != 0x47) {
			int code = (buffer[index] & 0xff);
			glyphs[code] = new int[5];
			glyphs[code][0] = buffer[index+1] & 0xff;
			glyphs[code][1] = buffer[index+2] & 0xff;
			glyphs[code][2] = buffer[index+3] & 0xff;
			glyphs[code][3] = buffer[index+4] & 0xff;
			glyphs[code][4] = buffer[index+5] & 0xff;
			index += 6;
		}
		// Extract the PNG
		byte[] pngData = new byte[buffer.length - index];
		System.arraycopy(buffer, index, pngData, 0, buffer.length - index);
	    
        image = Image.createImage(pngData, 0, pngData.length);
    }

   
    /**
     * Example: with lineHeight 16 and HCENTER|VCENTER, a 41-pixel string moves x left by 20 and y
     * up by 8. A null string or graphics raises a NullPointerException that is caught, so nothing
     * is drawn.
     */
    public final void drawString(Graphics graphics, String string, int x, int y, int flags){

        int origSpacing = spacing;

        /** exactly one horizontal and one vertical anchor is required, otherwise nothing is drawn */
        int horizontal = flags & (Graphics.RIGHT | Graphics.LEFT | Graphics.HCENTER);
        int vertical = flags & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER);
       
        try {

        switch (horizontal) {
            case Graphics.LEFT:
                break;

            case Graphics.RIGHT:
            	x -= measureWidth(string);
                break;

            case Graphics.HCENTER:
            	x -= measureWidth(string) >> 1;
                break;

            default:
                throw new IllegalArgumentException();
        }

       
        switch (vertical) {
            case Graphics.TOP:
                break;

            case Graphics.BOTTOM:
            	y -= lineHeight;
                break;

            case Graphics.VCENTER:
            	y -= lineHeight >> 1;
                break;

            default:
                throw new IllegalArgumentException();
        }

       drawGlyphs(graphics, string, x, y, origSpacing);

      }
        catch(IllegalArgumentException e) {
        	
        }
        catch (NullPointerException e) {
		}
    }

   
    private void drawGlyphs(Graphics graphics, String string, int x, int y, int spacing) {

       
        // Each glyph narrows the caller's clip, so the clip is saved here and restored at the end.
        int originalClip[] = new int[4];

       
        originalClip[0] = graphics.getClipX();
        originalClip[1] = graphics.getClipY();
        originalClip[2] = graphics.getClipWidth();
        originalClip[3] = graphics.getClipHeight();
		
        
        int xOffset = 0;
        for (int i = 0; i < string.length(); i++) {
            //Find the glyph
            int code = string.charAt(i) & 0x7fffffff;
            try {
            // If the code is greater than 255, substitute it
            if (code > 255) {
                // Only four quote and dash code points map to ASCII; any other code above 255 is
                // skipped without moving the pen.
                switch (code) {

				// Right single quote
				case 8217:
					code=39;
				break;
				// En dash
				case 8211:
					code=45;
					break;
			
                // Left double quote
				case 8220:
					code=34;
                    break;

                // Right double quote
				case 8221:
					code=34;
                    break;
				default:
					break;
                }
                // skip characters without a substitute
                if (code > 255) {
                    continue;
                }				
            }

            // Intersect original clip with new clip
            int clip[] = new int[4];
            // The clip is the intersection of the caller's clip with the glyph box. Example: a
            // caller clip 240 wide, pen at 230 and glyph width 15 give clip x 230 and right edge
            // min(240, 245) = 240, so width 10.
            clip[0] = originalClip[0] > (x + xOffset) ? originalClip[0] : (x + xOffset);
            clip[1] = originalClip[1] > (y + glyphs[code][4]) ? originalClip[1] : (y + glyphs[code][4]);
            clip[2] = (originalClip[0] + originalClip[2]) < (x + xOffset + glyphs[code][2]) ? (originalClip[0] + originalClip[2]) : (x + xOffset + glyphs[code][2]);
            clip[3] = (originalClip[1] + originalClip[3]) < (y + glyphs[code][4] + glyphs[code][3]) ? (originalClip[1] + originalClip[3]) : (y + glyphs[code][4] + glyphs[code][3]);
            clip[2] -= clip[0];
            clip[3] -= clip[1];

            graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
            // Subtracting the sheet coordinates puts sheet pixel (x0, y0) at the pen position plus
            // the vertical offset, so only this glyph shows through the clip.
            graphics.drawImage(image, x + xOffset - glyphs[code][0], y - glyphs[code][1]+glyphs[code][4], Graphics.TOP | Graphics.LEFT);
            xOffset += glyphs[code][2] + spacing;
            if (code == 32) {
                xOffset += 3;
            }
            }
           catch (NullPointerException e) {
        	   // A character with no descriptor throws here, is reported, and leaves the pen where
        	   // it was.
        	   System.out.println("'"+string.charAt(i)+"'"+"("+i+")"+" cannot be found in the font.");
           }
        
        }

        // This resets the clip to what it was before
        graphics.setClip(originalClip[0], originalClip[1], originalClip[2], originalClip[3]);
    }

    
    /**
     * Sums width plus spacing per character and drops one trailing gap. Example: glyphs 7 and 8
     * wide with spacing 1 give 8 + 9 - 1 = 16. An empty string gives -1. Codes above 255 and
     * characters without a descriptor add nothing.
     */
    private int measureWidth(String string) {
        int width = 0;
        for (int i = 0; i < string.length(); i++) {
        	try {
            if ((string.charAt(i) & 0x7fffffff) > 255) {
                continue;
            }
            // A space counts as 3 + spacing here, without its descriptor width.
            if (string.charAt(i) == 32) {
                // Add additional spacing for spaces
                width += 3 + spacing;
            }
            else {
                width += glyphs[string.charAt(i) & 0x7fffffff][2] + spacing;
            }
        }
        catch (NullPointerException e) {
		}
        }
        return width - spacing;
    }
}
