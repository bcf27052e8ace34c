/*
 * A singleton that records, per source media, the time ranges of fast motion effects, so a
 * timestamp can be checked against them. prepare opens each media's first video track and keeps
 * effects whose speed is at least 800. It narrows each millisecond interval inward to sync
 * samples. useBooster then matches a timestamp against the ranges of the media whose index equals
 * the params' mSourceId. clear drops all ranges and resets support.
 */
package com.dranoto.dsg.mmapcodec.booster;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.dranoto.dsg.mmap.api.videoeditor.EffectParam;
import com.dranoto.dsg.mmap.api.videoeditor.Interval;
import com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.MotionEffectsDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.ParamIds;
import com.dranoto.dsg.mmap.api.videoeditor.pregen.Constants;
import com.dranoto.dsg.mmapcodec.CodecInitParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DecoderBoosterEngine implements Constants {
    private static final String TAG = "com.dranoto.dsg.mmapcodec.booster.DecoderBoosterEngine";


    private static final DecoderBoosterEngine ENGINE = new DecoderBoosterEngine();
    /**
     * Compared with the effect's speed parameter. The default speed of 100 falls below this
     * threshold.
     */
    private static final int MIN_SPEED = 800;

    private Media[] medias;
    private boolean support = false;

    private DecoderBoosterEngine() {
    }

    public static DecoderBoosterEngine getEngine(){
        return ENGINE;
    }

    public void prepare(MediaDescriptor[] medias) {
        Log.i(TAG, String.format("::prepare: %s","+"));
        // Set before any file is opened, so it stays true even if some media fail to open.
        support = true;

        // There is one Media per descriptor, in the same order. Each is created before its
        // extractor opens, so a file that throws IOException keeps an empty list and never
        // matches.
        this.medias = new Media[medias.length];
        for (int i = 0; i < medias.length; i++) {
            DecoderBoosterEngine.this.medias[i] = new Media();

            try {
                MediaExtractor mediaExtractor = new MediaExtractor();
                mediaExtractor.setDataSource(medias[i].mediaPath);

                for (int j = 0; j < mediaExtractor.getTrackCount(); j++) {
                    if (mediaExtractor.getTrackFormat(j).getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                        mediaExtractor.selectTrack(j);
                        break;
                    }
                }

                if(medias[i].motionEffects!=null) {
                    for (int j = 0; j < medias[i].motionEffects.length; j++) {
                        MotionEffectsDescriptor motionEffectsDescriptor = medias[i].motionEffects[j];
                        int speed = getSpeedValue(motionEffectsDescriptor);
                        Log.i(TAG, String.format("::prepare: %d",speed));

                        if (speed < MIN_SPEED){
                            continue;
                        }

                        IntervalUs intervalUs = new IntervalUs();

                        Interval effectInterval = motionEffectsDescriptor.effectInterval;
                        long startTimeUs = effectInterval.startTimeMSec * 1000L;
                        // The range starts at the first sync sample at or after the effect start
                        // and ends at the last sync sample at or before its end. For example,
                        // 2000–5000 ms with a sync every second becomes 2,000,000 to 5,000,000 µs.
                        mediaExtractor.seekTo(startTimeUs,MediaExtractor.SEEK_TO_NEXT_SYNC);
                        intervalUs.startUs = mediaExtractor.getSampleTime();

                        long endTimeUs = effectInterval.endTimeMSec * 1000L;
                        mediaExtractor.seekTo(endTimeUs,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        intervalUs.endUs = mediaExtractor.getSampleTime();

                        DecoderBoosterEngine.this.medias[i].motionEffects.add(intervalUs);
                    }
                }

                mediaExtractor.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.i(TAG, String.format("::prepare: %s","-"));
    }

    private int getSpeedValue(MotionEffectsDescriptor motionEffectsDescriptor) {
        if (motionEffectsDescriptor.paramList !=null) {

            for (EffectParam effectParam : motionEffectsDescriptor.paramList) {
                // Returns the first segment value of the first uniform speed parameter. Effects
                // without one count as 100, which prepare then skips.
                if (effectParam.paramId == ParamIds.MVVEMotionEffects_Uniform.EUniform_Speed.ordinal()){
                   return effectParam.seg[0].value;
                }
            }

        }

        return 100;
    }

    private static class Media {
        List<IntervalUs> motionEffects = new ArrayList<IntervalUs>();
    }
    private static class IntervalUs{
        long startUs;
        long endUs;
    }

    public void clear() {
       medias = null;
        support = false;
    }

    public boolean useBooster(long timeUs, CodecInitParams params) {
        // Returns false before prepare, after clear, or for an index not below the array length.
        if (medias!=null && params.mSourceId < medias.length) {
            Media media = medias[(int) params.mSourceId];

            if (media.motionEffects !=null && media.motionEffects.size()>0){
                for (int i = 0; i < media.motionEffects.size(); i++) {
                    IntervalUs intervalUs = media.motionEffects.get(i);

                    // The start is inclusive and the end exclusive, so a timestamp equal to endUs
                    // is outside the range.
                    if(timeUs>=intervalUs.startUs && timeUs<intervalUs.endUs){
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isSupport() {
        return support;
    }
}
