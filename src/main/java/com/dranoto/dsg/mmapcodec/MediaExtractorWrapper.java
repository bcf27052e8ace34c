/*
 * Wraps a MediaExtractor so that samples the pre-generator engine reports as covered are read from
 * per-timestamp cache files instead of the source. readSampleData and getSampleFlags ask the
 * engine about the current sample time. advance skips through covered samples in bulk. Each call
 * depends on the extractor's current position, so a sample is read and queried before advancing
 * past it.
 */
package com.dranoto.dsg.mmapcodec;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.dranoto.dsg.mmap.api.videoeditor.pregen.Constants;
import com.dranoto.dsg.mmap.api.videoeditor.pregen.PreGeneratorEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

@Deprecated
public class MediaExtractorWrapper implements Constants{

	private static final String TAG = "com.dranoto.dsg.mmapcodec.MediaExtractorWrapper";

	private MediaExtractor mediaExtractor ;
	private CodecInitParams params;
	/**
	 * Set to 0 while advancing normally and to 1 while skipping covered samples. It is read only
	 * to log the switch between the two.
	 */
	private int state = 0;
	
	public MediaExtractorWrapper(CodecInitParams params) {
		this.params = params;
		
		mediaExtractor = new MediaExtractor();
		state = 0;
	}
	
	public void setDataSource(String filePath) throws IOException {
		mediaExtractor.setDataSource(filePath);
	}

	public int getTrackCount() {
		return mediaExtractor.getTrackCount();
    }
	
	public MediaFormat getTrackFormat(int index) {
		return mediaExtractor.getTrackFormat(index);
    }
	
	public void selectTrack(int index) {
		mediaExtractor.selectTrack(index);
    }
	
	public void seekTo(long timeUs,int mode) {
		mediaExtractor.seekTo(timeUs,mode);
    }

	public long getSampleTime() {
		long timeUs = mediaExtractor.getSampleTime();
    	
    	return timeUs;
    }

	public void advance() {
		long timeUs = mediaExtractor.getSampleTime();
		// For example, starting at 1,000,000, skipping stops once a sample reaches 1,250,000,
		// unless an uncovered sample or the end comes first.
		if (PreGeneratorEngine.getEngine().usePreGeneratored(timeUs,params)) {
			if (state==0) {
				Log.i(TAG, String.format("::advance: %d",mediaExtractor.getSampleFlags()));
			}
			
			state = 1;
			
			// skip the samples covered by pre-generated data, up to 250ms past the start
			while (mediaExtractor.getSampleTime()<(250000+timeUs)) {
				mediaExtractor.advance();
				long nextTimeUs = mediaExtractor.getSampleTime();
				
				// Stops on the first uncovered sample so reading resumes from the source there. A
				// negative time means the extractor has no more samples.
				if (!PreGeneratorEngine.getEngine().usePreGeneratored(nextTimeUs,params)) {
					Log.i(TAG, String.format("::advance: getSampleFlags=%d", mediaExtractor.getSampleFlags()));
					return;
				} else if(nextTimeUs<0) {
					return;
				}
			}
		} else {
			if (state==1) {
				Log.i(TAG, String.format("::advance: %d",mediaExtractor.getSampleFlags()));
			}
			
			state = 0;
			
			mediaExtractor.advance();
		}
	}
	
	public void release() {
		mediaExtractor.release();
	}

	public int readSampleData(ByteBuffer byteBuf,int offset) {
		String path;

		if(PreGeneratorEngine.getEngine().usePreGeneratored(mediaExtractor.getSampleTime(),params)){
			// The cache path is the engine's format string for this source file, filled with the
			// current sample time in microseconds.
			path = String.format(PreGeneratorEngine.getVideoCacheFileFormat(params.mFileName),mediaExtractor.getSampleTime());
			
			Log.i(TAG, String.format("::readSampleData: %s, %s", "reading from file",path));

			File pictureFile = new File(path);
			FileInputStream streamIn;
			int sampleSize;
			try {
				streamIn = new FileInputStream(pictureFile);

				FileChannel channel = streamIn.getChannel();

				// Reads as much of the file as fits from the buffer's current position. The offset
				// argument is not used on this path.
				sampleSize = channel.read(byteBuf);

				channel.close();
				streamIn.close();

				Log.i(TAG, String.format("::readSampleData: sampleSize=%d", sampleSize));

				return sampleSize;
			} catch (FileNotFoundException e) {
				      e.printStackTrace();
			} catch (IOException e) {
				    e.printStackTrace();
			}
		}

		int readSampleData = mediaExtractor.readSampleData(byteBuf,offset);

		Log.i(TAG, String.format("::readSampleData: readSampleData=%d", readSampleData));

		return readSampleData;
	}

	public int getSampleFlags() {
		if (PreGeneratorEngine.getEngine().usePreGeneratored(mediaExtractor.getSampleTime(),params)) {
			// Covered samples are always reported as sync samples.
			return MediaExtractor.SAMPLE_FLAG_SYNC;
		}
		return mediaExtractor.getSampleFlags();
	}
}
