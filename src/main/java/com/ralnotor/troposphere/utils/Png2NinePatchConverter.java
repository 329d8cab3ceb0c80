/*
 * Turns an Android nine-patch source bitmap, whose one-pixel frame carries black tick marks, into
 * a NinePatchDrawable. convert first crops the frame off. It then scales the inner image by the
 * density on each axis at least 20dp long. Next it reads the frame: the top and left edges,
 * scanned by get_horizontal_ticks and get_vertical_ticks, give the stretch divs, and the bottom
 * and right edges give the content padding. tick_type classifies each frame pixel and appends any
 * problem to a StringBuilder shared by all four edge scans. get_color samples each cell of the div
 * grid, and the divs, padding and colors are packed little-endian into the byte chunk passed to
 * NinePatchDrawable.
 */
package com.ralnotor.troposphere.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.ralnotor.troposphere.TroposphereActivity;

public class Png2NinePatchConverter {
    /**
     * States of the edge scanners: no tick seen yet, inside a marked run, and after a run has
     * ended.
     */
    private static final int TICK_START    = 0;
    private static final int TICK_INSIDE_1 = 1;
    private static final int TICK_OUTSIDE_1 = 2;
    /**
     * Return codes of the edge scanners; convert treats any nonzero value as failure.
     */
    private static final int UNKNOWN_ERROR = 1;
    private static final int NO_ERROR = 0;
    /**
     * Pixel classes returned by tick_type. Only TICK_TYPE_TICK extends a div, so a layout-bounds
     * pixel ends a run just like an empty pixel does.
     */
    private static final int TICK_TYPE_NONE = 0;
    private static final int TICK_TYPE_TICK = 1;
    private static final int TICK_TYPE_LAYOUT_BOUNDS = 2;
    /**
     * Returned by get_color for a cell whose pixels differ; its value 1 keeps it apart from
     * TRANSPARENT_COLOR, which is 0.
     */
    private static final int NO_COLOR = 0x00000001;
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_TICK = 0xFF000000;
    private static final int COLOR_LAYOUT_BOUNDS_TICK = 0xFFFF0000;
    private static final int TRANSPARENT_COLOR = 0x00000000;
    
    private Png2NinePatchConverter() {}
    
    /**
     * Holds the parsed frame data. padding is ordered left, right, top, bottom, and convert sets
     * each entry to -1 until an edge scan fills it.
     */
    private static class Info9Patch {
        public int numXDivs;
        public int numYDivs;
        public int numColors;
        
        public int[] xDivs;
        public int[] yDivs;
        public int[] colors;
        
        public int[] padding = new int[4];

        public int getPaddingLeft() {
            return padding[0];
        }

        public int getPaddingRight() {
            return padding[1];
        }

        public int getPaddingTop() {
            return padding[2];
        }

        public int getPaddingBottom() {
            return padding[3];
        }
    }
    
    /**
     * Writes value into array[start] to array[start + 3], lowest byte first, so 0x0A0B0C0D becomes
     * the bytes 0D 0C 0B 0A; the caller must leave four bytes of room.
     */
    private static void memmove(byte[] array, int value, int start) {
        for (int i = start; i < start + 4; ++i) {
            array[i] = (byte)value;
            value >>= 8;
        }
    }
    
    /**
     * Fills only the first length entries; length must not exceed array.length.
     */
    private static void memset(int[] array, int value, int length) {
        for (int i = 0; i < length; ++i) {
            array[i] = value;
        }
    }
    
    /**
     * Throws IllegalArgumentException for any of these: a frame that is too small or neither
     * transparent nor white, no marked top or left run, more than one marked bottom or right run,
     * a bad frame pixel, or more than 127 grid cells. srcMap is recycled only after all these
     * checks pass, so a caller must not use it after a successful call.
     */
    public static NinePatchDrawable convert(Bitmap srcMap, String filename) {
        final int srcWidth  = srcMap.getWidth();
        final int srcHeight = srcMap.getHeight();        

        // Only images large enough are scaled by the density
        float dpi_w_scale = Utils.getDensityScale();
        float dpi_h_scale = Utils.getDensityScale();
        // The threshold is compared with the source size including the frame, so an axis shorter
        // than 20dp in pixels keeps scale 1.
        int ninePatchThreshold = Utils.dp2px(20f);
        if (srcWidth < ninePatchThreshold) {
            dpi_w_scale = 1.0f;
        }
        if (srcHeight < ninePatchThreshold) {
            dpi_h_scale = 1.0f;
        }

        // cut border and create scaled version
        Matrix matrix = new Matrix();
        matrix.postScale(dpi_w_scale, dpi_h_scale);
        // Crops the frame and applies the scale in one filtered step; a 12x12 source at scale 2
        // gives a 20x20 result.
        Bitmap map = Bitmap.createBitmap(srcMap, 1, 1, srcWidth-2, srcHeight-2, matrix, true);

        // These are the scaled dimensions including the border pixels
        final int width  = map.getWidth() + 2;
        final int height = map.getHeight() + 2;
        
        // Upper bounds for the number of divs along each edge
        int maxSizeXDivs = map.getWidth() + 2;
        int maxSizeYDivs = map.getHeight() + 2;
        // numXDivs and numYDivs are one-element arrays so the scanners can add to the count in
        // place. Each div takes two entries, so one entry per edge pixel is enough room.
        int[] xDivs = new int[maxSizeXDivs];
        int numXDivs[] = { 0 };
        int[] yDivs = new int[maxSizeYDivs];
        int numYDivs[] = { 0 };
        
        // Padding and divs start out unset
        Info9Patch info = new Info9Patch();
        memset(info.padding, -1, 4);
        memset(xDivs, -1, maxSizeXDivs);
        memset(yDivs, -1, maxSizeYDivs);
        
        // The frame is read from the unscaled source; the scanners map tick positions into scaled
        // coordinates themselves.
        int[] pixels = new int[srcWidth*srcHeight];
        srcMap.getPixels(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        
        // The top-left pixel decides whether the frame is transparent or white
        boolean transparent = (pixels[0] & 0xff) == 0 ? true : false;
        StringBuilder errorMsg = new StringBuilder(); // for reporting errors
        int colorIndex = 0;

        // Needs at least one inner pixel between opposite frame lines.
        if (srcWidth < 3 || srcHeight < 3) {
            throw new IllegalArgumentException();
        }
        
        // do the 1-pixel border check -- in this case we only care if the
        // 1-pixel border is *not* either 0x00000000 or 0xffffffff
        if (!transparent && (
                ((pixels[0] >> 24) & 0xff) != 0xff || 
                ((pixels[0] >> 16) & 0xff) != 0xff ||
                ((pixels[0] >>  8) & 0xff) != 0xff ||
                ((pixels[0] >>  0) & 0xff) != 0xff)) {
            Logger.log(filename + " Must have one-pixel frame that is either transparent or white", "png2ninepatch");
            throw new IllegalArgumentException();
        }

        // First scan across the top for the ninepatch markers.
        int errorXPixel = get_horizontal_ticks(
                pixels, 0, srcWidth, width, transparent, true, 
                0, 1, errorMsg, numXDivs, true, xDivs, dpi_w_scale);        
        
        if (errorXPixel != 0) {
            Logger.log(filename + " " + errorMsg.toString(), "png2ninepatch");
            throw new IllegalArgumentException();
        }
            
        // Then check along the left
        errorXPixel = get_vertical_ticks(
                pixels, srcWidth, 0, srcHeight, height, transparent, true, 0, 1, errorMsg, numYDivs, true, yDivs, dpi_h_scale);
        
        if (errorXPixel != 0) {
            Logger.log(filename + " " + errorMsg.toString(), "png2ninepatch");
            throw new IllegalArgumentException();
        }
        
        // Then check along the bottom
        errorXPixel = get_horizontal_ticks(
                pixels, srcHeight-1, 
                srcWidth, width, transparent, false, 0, 1, 
                    errorMsg, 
                    null,
                    false, info.padding, dpi_w_scale);
        
        if (errorXPixel != 0) {
            Logger.log(filename + " " + errorMsg.toString(), "png2ninepatch");
            throw new IllegalArgumentException();
        }
        
        // Then check along the right
        errorXPixel = get_vertical_ticks(
                pixels, srcWidth, srcWidth-1, srcHeight, 
                height, transparent, false, 2, 3, 
                    errorMsg, 
                    null,
                    false, info.padding, dpi_h_scale);
        if (errorXPixel != 0) {
            Logger.log(filename + " " + errorMsg.toString(), "png2ninepatch");
            throw new IllegalArgumentException();
        }
        
        // Unmarked padding becomes zero; right and bottom become distances from the edge.
        info.numXDivs = numXDivs[0];
        info.numYDivs = numYDivs[0];
        info.xDivs = xDivs;
        info.yDivs = yDivs;
        if (info.getPaddingLeft() < 0) {
            info.padding[0] = 0;
            info.padding[1] = 0;
        } else {
            // padding[1] holds where the bottom run ends in inner coordinates, so subtracting it
            // from the inner width gives the right inset: a run ending at 15 in an inner width of
            // 20 gives 5.
            info.padding[1] = width-2 - info.padding[1];
        }
        if (info.getPaddingTop() < 0) {
            info.padding[2] = 0;
            info.padding[3] = 0;
        } else {
            info.padding[3] = height-2 - info.padding[3];
        }
        
        // Divs lying on the edge do not open an extra column or row
        int numCols = numXDivs[0] + 1;
        if (xDivs[0] == 0) {
            numCols--;
        }
        // The top edge must contain a run, so numXDivs[0] is at least 2 and this index is valid.
        // With one run from 2 to 5 the entries are {2, 5} and numCols is 3.
        if (xDivs[numXDivs[0] - 1] == srcWidth) {
            numCols--;
        }
        int numRows = numYDivs[0] + 1;
        if (yDivs[0] == 0) {
            numRows--;
        }
        if (yDivs[numYDivs[0] - 1] == srcHeight) {
            numRows--;
        }
        // Caps the cell count at 127 so it still fits the signed byte written to buffer[3].
        if (numRows * numCols > 0x7f) {
            Logger.log(filename + " Too many rows and columns in 9-patch perimeter", "png2ninepatch");
            throw new IllegalArgumentException();
        }
        // recycle bitmap
        srcMap.recycle();
        
        // Copy out the color rectangles.
        final int w = map.getWidth();
        final int h = map.getHeight();
        int numColor = numRows * numCols;
        info.numColors = numColor;
        info.colors = new int[numColor];
        
        // Cells are sampled from the scaled, cropped bitmap, which uses the same coordinates as
        // the div values.
        pixels = new int[w*h];
        map.getPixels(pixels, 0, w, 0, 0, w, h);
        
        int yIndex = 0;
        // When the first div starts at 0 there is no strip before it, so the walk starts at entry
        // 1 and the first cell ends at that entry's boundary.
        final int noDivY = yDivs[0] == 0 ? 1 : 0;
        final int maxY = h;
        final int maxX = w;
        // Walks the cells row by row. Each div entry is a boundary, the last row ends at the
        // bitmap height, and yIndex carries the previous boundary: with yDivs {2, 5} and h 20 the
        // rows are 0-1, 2-4 and 5-19.
        for (int y = noDivY; y <= numYDivs[0] && yIndex < maxY; ++y) {
            final int bottom = (y == numYDivs[0] ? maxY : yDivs[y]);
            final int noDivX = xDivs[0] == 0 ? 1 : 0;
            for (int x = noDivX, xIndex = 0; x <= numXDivs[0] && xIndex < maxX; ++x) {
                final int right = (x == numXDivs[0] ? maxX : xDivs[x]);
                // right and bottom are exclusive boundaries, so the inclusive corner passed to
                // get_color is one less.
                int color = get_color(pixels, w, xIndex, yIndex, right - 1, bottom - 1);
                info.colors[colorIndex++] = color;
                xIndex = right;
            }
            yIndex = bottom;
        }
        
        // 32 header bytes plus four bytes for each div entry and each color; 2 x entries, 2 y
        // entries and 9 colors give 32+8+8+36 = 84.
        final int chunkSize = 32 + 4 * info.numXDivs + 4
                * info.numYDivs + 4 * info.numColors;
        byte[] buffer = new byte[chunkSize];
        buffer[0] = 0x01;
        
        buffer[1] = (byte) info.numXDivs;
        buffer[2] = (byte) info.numYDivs;
        buffer[3] = (byte) info.numColors;

        // Bytes 4 to 11 stay zero; the four padding values fill bytes 12 to 27.
        int offset = 12;
        
        memmove(buffer, info.getPaddingLeft(), offset);
        offset += 4;
        
        memmove(buffer, info.getPaddingRight(), offset);
        offset += 4;

        memmove(buffer, info.getPaddingTop(), offset);
        offset += 4;

        memmove(buffer, info.getPaddingBottom(), offset);
        // Bytes 28-31 stay zero; the divs start at offset 32.
        offset += 8;
        
        // Writes the x divs, then the y divs, then the colors, back to back, which fills exactly
        // chunkSize bytes.
        for (int i = 0; i < info.numXDivs; i++) {
            memmove(buffer, info.xDivs[i], offset);
            offset += 4;
        }
        for (int i=0; i<info.numYDivs; i++) {
            memmove(buffer, info.yDivs[i], offset);
            offset += 4;
        }
        for (int i = 0; i < info.numColors; i++) {
            memmove(buffer, info.colors[i], offset);
            offset += 4;
        }

        // Padding is also passed as a Rect, with right and bottom already converted to insets.
        Rect padding = new Rect();
        padding.left   = info.padding[0];
        padding.right  = info.padding[1];
        padding.top    = info.padding[2];
        padding.bottom = info.padding[3];
        
        return new NinePatchDrawable(TroposphereActivity.getActivity().getResources(), 
            map, buffer, padding, filename);
    }
    
    /**
     * Scans one source row for marked runs and writes each run as a pair at outMarkers[startIndex]
     * and outMarkers[outIndex], moving both indexes on by 2 per run. width is the source row
     * length, and height is the length of the scaled edge including the frame pixels, which
     * convert passes as the scaled width. Positions are stored without the frame, so a run on
     * pixels 3 to 5 becomes the pair 2 and 5. On failure it returns UNKNOWN_ERROR, with the
     * message in out_err and the failing position in outMarkers[startIndex].
     */
    static int get_horizontal_ticks(
            int[] map, int row,int width, int height, 
            boolean transparent, boolean required, 
            int startIndex, int outIndex,
            StringBuilder out_err, int[] out_ticks,
            boolean multipleMarkers, int[] outMarkers, float ratio)
    {
        outMarkers[outIndex]   = -1;
        outMarkers[startIndex] = -1;
        int tick = TICK_START;
        boolean foundGoodTick = false;
        // map_ holds the row in scaled positions. Every slot starts as the row's first pixel, so
        // slots that no source pixel lands on keep that color.
        int[] map_ = new int[height];
        int s = map[row * width];
        for (int i=0; i<height; i++)
            map_[i] = s;
        
        // this array will store only non interpolated pixels
        if (ratio == 1f) {
            for (int x=1; x<width-1; x++) {
                map_[x] = map[row * width + x];
            }
        } else {
            // Source pixel x goes to slot round(x * ratio), and is kept only if that slot lies
            // strictly inside the frame. At ratio 2, pixel 3 goes to slot 6 and slot 7 keeps the
            // row's first pixel.
            for (int x=1; x<width-1; x++) {
                final int mapX = map[row * width + x];
                final int newX = Math.round(x * ratio);
                if (newX > 1 && newX < height-1) { // if we're drawing within border...
                    map_[newX] = mapX;
                }
            }
        }
        for (int x = 1; x < height-1; x++) {
            int color = map_[x];
            int tick_for_color = tick_type(color, transparent, out_err);
            
            if (TICK_TYPE_TICK == tick_for_color) {
                if (tick == TICK_START || (tick == TICK_OUTSIDE_1 && multipleMarkers)) {
                    // We're starting a new div.
                    outMarkers[startIndex] = x-1;
                    // The end is provisional: a run still open at the last pixel ends at the inner
                    // edge length, height - 2.
                    outMarkers[outIndex] = height-1-1;
                    foundGoodTick = true;
                    if (out_ticks != null) {
                        out_ticks[0] += 2;
                    }
                    tick = TICK_INSIDE_1;
                } else if (tick == TICK_OUTSIDE_1) {
                    out_err.append("Can't have more than one marked region along edge");
                    outMarkers[startIndex] = x;
                    return UNKNOWN_ERROR;
                }
            } else {
                // out_err is shared with tick_type and with the other edge scans, so any message
                // already in it fails the scan at the first pixel that is not a tick.
                if (out_err.length() != 0) {
                    outMarkers[startIndex] = x;
                    return UNKNOWN_ERROR;
                }
                if (tick == TICK_INSIDE_1) {
                    // We're done with this div.  Move on to the next.
                    outMarkers[outIndex] = x-1;
                    outIndex += 2;
                    startIndex += 2;
                    tick = TICK_OUTSIDE_1;
                }
            }
        }
        // When required is false, an edge with no run returns NO_ERROR and leaves both markers at
        // -1.
        if (required && !foundGoodTick) {
            out_err.append("No marked region found along edge");
            outMarkers[startIndex] = -1;
            return UNKNOWN_ERROR;
        }
        return NO_ERROR;
    }
    
    // Computes the top and bottom ticks of a column for a 9 patch
    static int get_vertical_ticks(
            int[] iMap, int width, int offset, int height, 
            int ySize,
            boolean transparent, boolean required, 
            int startIndex, int outIndex,
            StringBuilder out_err, int[] out_ticks,
            boolean multipleMarkers, int[] outMarkers, float ratio) 
    {
        outMarkers[outIndex]   = -1;
        outMarkers[startIndex] = -1;
        int tick = TICK_START;
        boolean foundGoodTick = false;
        // As in the horizontal scan, unfilled slots keep the column's top pixel.
        int[] map = new int[ySize];
        int s = iMap[offset];
        
        for (int i=0; i<ySize; i++)
            map[i] = s;
        
        // this array will store only non interpolated pixels
        if (ratio != 1f) {
            for (int y=1; y<height-1; y++) {
                final int mapX = iMap [y * width + offset];
                final int newX = Math.round(y * ratio);
                if (newX > 1 && newX < ySize-1) { // if we're drawing within border...
                    map[newX] = mapX;
                }
            }
        } else {
            // Copies rows to the same index. ySize equals height here because the ratio is
            // 1.
            for (int y=1; y<height-1; y++)
                map[y] = iMap [width * y + offset];
        }
        for (int y = 1; y < ySize-1; y++) {
            int color = map[y];
            int tick_for_color = tick_type(color, transparent, out_err);
            
            if (TICK_TYPE_TICK == tick_for_color) {
                if (tick == TICK_START || (tick == TICK_OUTSIDE_1 && multipleMarkers)) {
                    // We're starting a new div.
                    outMarkers[startIndex] = y-1;
                    outMarkers[outIndex] = ySize-1-1;
                    foundGoodTick = true;
                    if (out_ticks != null) {
                        out_ticks[0] += 2;
                    }
                    tick = TICK_INSIDE_1;
                } else if (tick == TICK_OUTSIDE_1) {
                    out_err.append("Can't have more than one marked region along edge");
                    outMarkers[startIndex] = y;
                    return UNKNOWN_ERROR;
                }
            } else {
                if (out_err.length() != 0) {
                    outMarkers[startIndex] = y;
                    return UNKNOWN_ERROR;
                }
                if (tick == TICK_INSIDE_1) {
                    // We're done with this div.  Move on to the next.
                    outMarkers[outIndex] = y-1;
                    outIndex += 2;
                    startIndex += 2;
                    tick = TICK_OUTSIDE_1;
                }
            }
        }
        if (required && !foundGoodTick) {
            out_err.append("No marked region found along edge");
            outMarkers[startIndex] = -1;
            return UNKNOWN_ERROR;
        }
        return NO_ERROR;
    }

    /**
     * Counts layout-bounds pixels in row offset of bitmap. out_ticks[startIndex] gets the length
     * of the run that starts at x = 1, and out_ticks[outIndex] the length of the run that ends at
     * x = width - 2; each is 0 when its end pixel is not such a pixel. With pixels 1 to 3 marked,
     * the start count is 3. Messages from tick_type go into out_err, but the return value is
     * always NO_ERROR.
     */
    static int get_horizontal_layout_bounds_ticks(
        Bitmap bitmap, int offset, int width, boolean transparent, 
        int startIndex, int outIndex,
        StringBuilder out_err, int[] out_ticks)
    {
        out_ticks[outIndex] = 0;
        out_ticks[startIndex] = 0;
        int tick = tick_type(bitmap.getPixel(1, offset), transparent, out_err);
      
        if (TICK_TYPE_LAYOUT_BOUNDS == tick) {
            // Each step counts the current pixel, then stops as soon as the next pixel is not a
            // layout-bounds pixel.
            for (int x = 1; x < width - 1; x++) {
                out_ticks[startIndex]++;
                tick = tick_type(bitmap.getPixel(x+1, offset), transparent, out_err);
                if (TICK_TYPE_LAYOUT_BOUNDS != tick)
                    break;
            }
        }

        tick = tick_type(bitmap.getPixel(width-2, offset), transparent, out_err);
        if (TICK_TYPE_LAYOUT_BOUNDS == tick) {
            for (int x = width-2; x > 1; x--) {
                out_ticks[outIndex]++;
                tick = tick_type(bitmap.getPixel(x-1, offset), transparent, out_err);
                if (TICK_TYPE_LAYOUT_BOUNDS != tick)
                    break;
            }
        }
        
        return NO_ERROR;
    }
    
    /**
     * Column counterpart of get_horizontal_layout_bounds_ticks: it reads column offset from y = 1
     * downward and from height - 2 upward.
     */
    static int get_vertical_layout_bounds_ticks(
        Bitmap bitmap, int offset, int height, boolean transparent, 
        int startIndex, int outIndex,
        StringBuilder out_err, int[] out_ticks)
    {
        out_ticks[outIndex] = 0;
        out_ticks[startIndex] = 0;
        int tick = tick_type(bitmap.getPixel(offset, 1), transparent, out_err);
      
        if (TICK_TYPE_LAYOUT_BOUNDS == tick) {
            for (int y = 1; y < height - 1; y++) {
                out_ticks[startIndex]++;
                tick = tick_type(bitmap.getPixel(offset, y+1), transparent, out_err);
                if (TICK_TYPE_LAYOUT_BOUNDS != tick)
                    break;
            }
        }

        tick = tick_type(bitmap.getPixel(offset, height-2), transparent, out_err);
        if (TICK_TYPE_LAYOUT_BOUNDS == tick) {
            for (int y = height-2; y > 1; y--) {
                out_ticks[outIndex]++;
                tick = tick_type(bitmap.getPixel(offset, y-1), transparent, out_err);
                if (TICK_TYPE_LAYOUT_BOUNDS != tick)
                    break;
            }
        }
        
        return NO_ERROR;
    }

    /**
     *  Returns the single color of the rectangle, TRANSPARENT_COLOR if it is
     *  empty or fully transparent, or NO_COLOR if its pixels differ.
     */
    static int get_color(
            int[] colors, int stride, int left, int top, int right, int bottom)
    {
        int color = NO_COLOR;
        
        // A cell can have zero width or height when two boundaries coincide, which makes right or
        // bottom smaller than left or top.
        if (left > right || top > bottom) {
            return TRANSPARENT_COLOR; // zero transparent rectangles
        }
        // The cell's top-left pixel is the reference that every other pixel is compared with.
        color = colors[top*stride+left];
        while (top <= bottom) {
            for (int i = left; i <= right; i++) {
                int c = colors[top*stride+i];
                // A pixel with alpha 0 matches any other pixel with alpha 0 whatever its color
                // bits, while a reference with nonzero alpha must be matched exactly.
                if ((color >> 24) == 0x00) {
                    if ((c >> 24) != 0x00) {
                        color = NO_COLOR;
                        return color;
                    }
                } else if (c != color) {
                    color = NO_COLOR;
                    return color;
                }
            }
            top++;
        }
        if ((color>>24) == 0x00) {
            return TRANSPARENT_COLOR;
        }
        return color;
    }
    
    /**
     * Classifies one frame pixel. In a transparent frame: alpha 0 is no tick, exact black is a
     * tick and exact 0xFFFF0000 is layout bounds; partial alpha appends an error, and any other
     * opaque color appends an error yet still counts as a tick. In a white frame: non-opaque
     * pixels append an error, white is no tick, black or any color with zero RGB is a tick, red is
     * layout bounds, and anything else appends an error. Errors never change the return value, so
     * callers must check out_err.
     */
    private static int tick_type(int color, boolean transparent,
                       StringBuilder out_err) {
        int tick = TICK_TYPE_NONE;
        if (transparent) {
            // The arithmetic shift keeps the sign, so this only tests whether the alpha byte is
            // nonzero.
            if ((color >> 24) != 0) {
                if (color == COLOR_LAYOUT_BOUNDS_TICK) {
                    tick = TICK_TYPE_LAYOUT_BOUNDS;
                } else if (color == COLOR_TICK)
                    tick = TICK_TYPE_TICK;
                else if (((color >> 24) & 0xFF) != 255)
                    out_err.append("Frame pixels must be either solid or transparent (not intermediate alphas)");
                else {
                    if ((color&0xFF) != 0 ||
                            ((color>>8)&0xFF) != 0 ||
                            ((color>>16)&0xFF) != 0)
                        out_err.append("Ticks in transparent frame must be black or red");
                    tick = TICK_TYPE_TICK;
                }
            }
        } else {
            if (((color>>24)&0xFF) != 0xFF)
                out_err.append("White frame must be a solid color (no alpha)");
            
            if (color == COLOR_WHITE) {
                tick = TICK_TYPE_NONE;
            } else if (color == COLOR_TICK) {
                tick = TICK_TYPE_TICK;
            }
            else if (color == COLOR_LAYOUT_BOUNDS_TICK) {
                tick = TICK_TYPE_LAYOUT_BOUNDS;
            } else if ((color&0xFF) == 0 &&
                ((color>>8)&0xFF) == 0 &&
                ((color>>16)&0xFF) == 0) {
                tick = TICK_TYPE_TICK;
            }
            else
                out_err.append("Ticks in white frame must be black or red");
        }
        return tick;
    }

}
