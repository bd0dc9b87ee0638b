package com.other;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a PCX stream: a 128-byte header, then 8-bit single-plane, 8-bit three-plane or 1-bit
 * four-plane data. Any other layout yields null.
 */
class PcxImageDecoder
{
	/*  Decoder states for the run length decoding  */
	public static final int FLAG_ONE=1;
	public static final int FLAG_TWO=2;
	
	/* The decoded image */
	Image pcxImage=null;
	/* Manufacturer byte of the header */
	int manufacturer;
	/* Version byte of the header */
	int version;
	/* Encoding byte of the header */
	int encoding;
	/* Bits per pixel per plane */
	int bitsPerPixel;
	/* Image boundaries */
	int xMin,yMin,xMax,yMax;
	/* Horizontal and vertical resolution (ignored) */
	int horizontalResolution,verticalResolution;
	/* 16-color palette from the header */
	byte[] palette=new byte[48];
	/* Reserved header byte */
	int reserved;
	/* Number of color planes */
	int numPlanes;
	/* Number of bytes to allocate for a scanline plane */
	int bytesPerLine;
	/* Palette info word of the header (ignored) */
	int paletteInfo;
	/* Pad to fill out 128-byte header block (ignored) */
	byte[] filler=new byte[58];
	/* Holds size of image to load */
	int dataSize;
	/* Height and Width of image to load */
	int width,rows;
	/* Bytes of all planes of one scan line */
	int stride;

	/* Unused */
	int unusedCounter;

	public PcxImageDecoder() 
	{
		unusedCounter=stride=0;
	}

	/**
	 * For 8-bit single-plane images, palette must hold at least 768 bytes, and only its last 768
	 * are used. Bad header values or an unsupported layout return without building an image.
	 */
	public Image decode(InputStream is, byte[] palette)
	{
		try 
		{
			manufacturer=is.read();
			version=is.read();
			encoding=is.read();			 
			bitsPerPixel=is.read();
			// Header words are little-endian, low byte first: bytes 0x3F, 0x01 give 63+256=319.
			xMin=is.read()+is.read()*256;
			yMin=is.read()+is.read()*256;
			xMax=is.read()+is.read()*256;
			yMax=is.read()+is.read()*256;
			horizontalResolution= is.read()+is.read()*256;
			verticalResolution= is.read()+is.read()*256;
			is.read(this.palette);
			reserved=is.read();
			numPlanes=is.read();
			bytesPerLine=is.read()+is.read()*256;
			paletteInfo=(short)(is.read()+is.read()*256);
			is.read(filler);
			 
			/* calculate size and width of image from the comp values */
			width=xMax-xMin+1;rows=yMax-yMin+1;
			// Rejects empty or inverted bounds and any size whose product overflows an int, before
			// any array is allocated. For example, 640 bytes per line, 3 planes and 480 rows give
			// 921,600, which is accepted.
			if (width<=0 || rows<=0 || bytesPerLine<=0 || numPlanes<=0
				|| (bitsPerPixel==8 && width>bytesPerLine)
				|| (long)bytesPerLine*numPlanes*rows > Integer.MAX_VALUE)
			{
				return pcxImage;
			}
			// Byte length of one full scan line across all planes.
			stride=bytesPerLine*numPlanes;
			if(bitsPerPixel==8 && numPlanes==1) 	/* All 8bpp Files (256c) */
			{
				if (palette==null || palette.length<3*256)
				{
					return pcxImage;
				}
				int[] col = new int[256*3];
				int paletteEntry;
				dataSize=stride*rows;
				byte[] data=new byte[dataSize];
				decodeRleBytes(dataSize,data,is);
				// Java bytes are signed, so 0xFF reads as -1; adding 256 restores 255.
				for (int j=0; j<3*256; j++)
				{
					col[j]=palette[palette.length-3*256+j];
					if (col[j]<0) col[j]+=256;
				}
				int[] point = new int[dataSize];
				int index=0;
				for (int k=0; k<dataSize; k++)
				{ 				 	 				 				 
				 paletteEntry=data[k];
				 if (paletteEntry<0) paletteEntry+=256;
				 point[index++] = new Color(col[paletteEntry*3],
											col[paletteEntry*3+1],
											col[paletteEntry*3+2]).getRGB();
				}
				// Using bytesPerLine as the scan size skips the padding at the end of each row
				// when width is smaller.
				MemoryImageSource imageData=new MemoryImageSource(width, rows, point, 0, bytesPerLine);
				pcxImage = Toolkit.getDefaultToolkit().createImage(imageData);
			}
			else if(bitsPerPixel==8 && numPlanes==3) /* All 8bpp Files (True Color) */
			{
				// Each row stores its red plane, then green, then blue, each bytesPerLine long.
				dataSize=bytesPerLine*rows*3;
				int[] data=new int[dataSize];
				decodeRleInts(dataSize,data,is);

				//  Convert Red, Green and Blue planes to Color
				int[] point = new int[dataSize];
				int r=0,g=0,b=0;
				int k=0;
				for (int i=0; i<rows; i++)
				{
					for (int j=0; j<bytesPerLine; j++)
					{
						// With bytesPerLine 100, row 2's red starts at 600, green at 700 and blue
						// at 800.
						r=data[k+i*3*bytesPerLine+j];
						g=data[k+(i*3+1)*bytesPerLine+j];
						b=data[k+(i*3+2)*bytesPerLine+j];
						point[i*bytesPerLine+j] = new Color(r,g,b).getRGB();
					}
				}
				MemoryImageSource imageData=new MemoryImageSource(width, rows, point, 0, bytesPerLine);
				pcxImage = Toolkit.getDefaultToolkit().createImage(imageData);
			}
			else if(bitsPerPixel==1 && numPlanes==4) /* All 1bpp Files (16c) */
			{
				dataSize=stride*rows;
				int[] data=new int[dataSize];
				decodeRleInts(dataSize,data,is);
				int r,g,b,k;
				Color col;
				int[] point = new int[width*rows];
				
				
				// Pixel x uses bit 7-(x%8) of byte x/8 in each plane, and plane p supplies bit p
				// of the 16-color index. For example, x=10 reads bit 5 of byte 1.
				for (k=0; k<width*rows; k++)
				{ 				 	 				 				 
				 int y=k/width, x=k%width;
				 int paletteEntry=0;
				 if ((x>>3)<bytesPerLine)
				  for (int p=0; p<4; p++)
				   paletteEntry|=((data[y*stride+p*bytesPerLine+(x>>3)]>>(7-(x&7)))&1)<<p;
				 if (k<2) System.out.println("paletteEntry["+k+"]:"+paletteEntry);
				 if (k<2) System.out.println("paletteEntry["+k+"]:"+paletteEntry);
				 // The 16-color table comes from the header palette, not from the palette
				 // argument.
				 r=this.palette[paletteEntry*3]; if (r<0) r+=256;
				 g=this.palette[paletteEntry*3+1]; if (g<0) g+=256;
				 b=this.palette[paletteEntry*3+2]; if (b<0) b+=256;
				 col=new Color(r,g,b);
				 point[k] = col.getRGB();
				 if (k<2) System.out.println("col["+k+"]:"+col);
				}
				MemoryImageSource imageData=new MemoryImageSource(width, rows, point, 0, width);
				pcxImage = Toolkit.getDefaultToolkit().createImage(imageData);
			}
			 
		} catch (IOException e) {
				System.out.println("Error reading PCX-File!");
		}
		return pcxImage;
	}
	/**
	 * Decodes one row of bytesPerLine bytes at a time. A byte with both top bits set is a count in
	 * its low six bits, followed by the value to repeat; any other byte is a literal. For example,
	 * 0xC3 0x07 writes three 7s. Writes outside the array are dropped. An early end of stream goes
	 * to ExceptionHandler, and unread bytes stay zero.
	 */
	private void decodeRleBytes(int dataSize,byte[] data,InputStream is) throws IOException
	{
		int i=0;
		int j=0;
		
		int byteS;
		int runS=0;
		byte value;
		DataInputStream in = new DataInputStream(is);
		try 
		{
			while (i<rows) 
			{
				j=0;
				while (j<bytesPerLine)
				{
					byteS=in.readByte();
					if ((byteS&0xC0)==0xC0)
					{
						value=in.readByte();
						runS=byteS&0x3F;
						for (int k=0; k<runS; k++)
						{
							int pos=j+i*bytesPerLine;
							if (pos<dataSize && pos<data.length)
								data[pos]=(byte)value;
							j++;
						}
					}
					else
					{
						int pos=j+i*bytesPerLine;
						if (pos<dataSize && pos<data.length)
							data[pos]=(byte)byteS;
						j++;
					}
				}
				i++;
			}
		} catch (IOException e) {
			ExceptionHandler.handleException(e);
		}
	}
	/**
	 * Uses the same run-length scheme as a state machine. FLAG_ONE reads a code; a code above 191
	 * starts a run of code-192 copies, which FLAG_TWO repeats until the count runs out. For
	 * example, 0xC4 0x10 yields four entries of 16. Fills exactly dataSize entries, with no row
	 * boundaries.
	 */
	private void decodeRleInts(int dataSize,int[] data,InputStream is) throws IOException
	{
		int i=0;
		
		int stateS=FLAG_ONE;
		int count=0;
		int valueI=0;
		
		while (i<dataSize)
		{
			switch(stateS)
			{
				case FLAG_ONE:
					valueI=is.read();
					if (valueI>191)
					{
						count=valueI-192;
						valueI=(byte)is.read();
						if (--count>0) stateS=FLAG_TWO;
					}
					break;
				case FLAG_TWO:
					if (--count==0) stateS=FLAG_ONE;
					break;
			}
			data[i]=valueI;
			// Restores 0-255 after the signed byte cast; a read of -1 at end of stream is stored
			// as 255.
			if (data[i]<0) data[i]+=256;
			i++;
		}
	}
}
