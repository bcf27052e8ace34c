/*
 * Chooses which video samples become output frames. Each strategy's createIterator first seeks the
 * given MediaExtractor, then returns an Iterator that the caller drives while hasNext is true.
 * Each next call, given the same extractor, reads a sample, advancing or seeking first where
 * needed, and returns a chosen time in microseconds, or -1 when the sample is passed over.
 * SingleFrameTime and ConsecutiveFrameTime take a Time in milliseconds plus a Mode. Their
 * iterators forward to fields of the outer object, so a new createIterator call resets any earlier
 * iterator. FrameCountFrameTime spreads a frame count evenly across a microsecond range.
 */
package com.dranoto.dsg.mmap.api.videoframegenerator;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class FrameTime {
    private static final String TAG = FrameTime.class.getSimpleName();

    public interface  Iterator{
        long next(MediaExtractor mediaExtractor);
        boolean hasNext();
        long getInTimeMs();

    }

    public abstract Iterator createIterator(MediaExtractor mediaExtractor,long durationUS);

    /**
     * A target position in milliseconds plus a Mode, with defaults of 0 ms and CLOSEST_SYNC. The
     * sync modes take the sample the seek lands on directly, while CLOSEST, NEXT and PREVIOUS scan
     * forward from the sync sample before the target.
     */
    public static class Time{
        private long timeStampMs = 0;
        private Mode mode = Mode.CLOSEST_SYNC;

        public Time(){
        }
        public Time(long timeStampMs){
            this.timeStampMs = timeStampMs;
        }
        public Time(long timeStampMs, Mode mode){
            this.timeStampMs = timeStampMs;
            this.mode = mode;
        }
        public long getTimeStampMs(){
            return timeStampMs;
        }

        public Mode getMode() {
            return mode;
        }

        public enum Mode{
            CLOSEST,
            NEXT,
            PREVIOUS,
            CLOSEST_SYNC,
            NEXT_SYNC,
            PREVIOUS_SYNC
        };
    }


    /**
     * Same shape as Time, but limited to the three sync modes.
     */
    public static class SyncFrameTime{
        private long timeStampMs = 0;
        private Mode mode = Mode.CLOSEST_SYNC;

        public SyncFrameTime(){
        }
        public SyncFrameTime(long timeStampMs){
            this.timeStampMs = timeStampMs;
        }
        public SyncFrameTime(long timeStampMs, Mode mode){
            this.timeStampMs = timeStampMs;
            this.mode = mode;
        }
        public long getTimeStampMs(){
            return timeStampMs;
        }

        public Mode getMode() {
            return mode;
        }

        public enum Mode{
            CLOSEST_SYNC,
            NEXT_SYNC,
            PREVIOUS_SYNC
        };
    }

    public static class SingleFrameTime extends FrameTime{
        private Time time = new Time();

        /**
         * Holds the time of the sample before the current one, or the seek position until next has
         * moved past it; PREVIOUS and CLOSEST return it.
         */
        private long lastFrameTimeStamp;
        /**
         * Set by prepare so that the first next reads the sample at the seek position instead of
         * skipping it with advance.
         */
        private boolean firstNext = false;
        private boolean hasNext = false;

        public SingleFrameTime(){
        }
        public SingleFrameTime(Time time) {
            this.time = time;
        }
        public boolean hasNext(){
            return hasNext;
        }
        /**
         * Each call handles one sample. Example with samples every 40,000 µs and a target of 1010
         * ms (1,010,000 µs): the scan passes 1,000,000 and stops at 1,040,000. PREVIOUS returns
         * 1,000,000 and NEXT returns 1,040,000. CLOSEST returns 1,000,000, because it is 10,000 µs
         * away against 30,000.
         */
        public long next(MediaExtractor mediaExtractor){
            if (firstNext)
                firstNext =false;
            else
                mediaExtractor.advance();
            long timeStamp = mediaExtractor.getSampleTime();
            long targetTime = time.getTimeStampMs() * 1000L; //US
            // A negative sample time ends the iteration with no frame chosen.
            if (timeStamp < 0) {
                hasNext = false;
                return -1L;
            }
            switch (time.getMode()){
                case PREVIOUS:
                    // A sample exactly on the target already counts as reached, so PREVIOUS
                    // returns the one before it. If the very first sample is at or past the
                    // target, lastFrameTimeStamp still holds that same sample from prepare.
                    if(timeStamp >= targetTime){
                        hasNext = false;
                        return lastFrameTimeStamp;
                    }else{
                        hasNext = true;
                        lastFrameTimeStamp = timeStamp;
                        return -1L;
                    }
                case CLOSEST:
                    if(timeStamp >= targetTime){
                        hasNext = false;
                        // Ties go to the earlier sample. If the first sample already reaches the
                        // target, target minus lastFrameTimeStamp is zero or negative, so the
                        // condition holds and that same sample, still stored from prepare, is
                        // returned.
                        if(timeStamp - targetTime >= targetTime - lastFrameTimeStamp ){
                            return lastFrameTimeStamp;
                        }else{
                            return timeStamp;
                        }
                    }else{
                        hasNext = true;
                        lastFrameTimeStamp = timeStamp;
                        return -1L;
                    }
                case NEXT:
                    if(timeStamp >= targetTime){
                        hasNext = false;
                        return timeStamp;
                    }else{
                        hasNext = true;
                        return -1L;
                    }
                // Sync modes take the sample the seek landed on and stop at once.
                default:
                    hasNext = false;
                    return timeStamp;
            }
        }


        public void prepare(MediaExtractor mediaExtractor) {
            long targetTime = time.getTimeStampMs() * 1000L; //US
            // CLOSEST, NEXT, PREVIOUS and PREVIOUS_SYNC all fall to the default seek, so the
            // scanning modes start from a sync sample before the target.
            switch (time.getMode()){
                case NEXT_SYNC:
                    mediaExtractor.seekTo(targetTime, 1); // next sync
                    break;
                case CLOSEST_SYNC:
                    mediaExtractor.seekTo(targetTime, 2); // closest sync
                    break;
                default:
                    mediaExtractor.seekTo(targetTime, 0); // previous sync
            }
            lastFrameTimeStamp = mediaExtractor.getSampleTime();
            Log.i(TAG, String.format("::prepare: lastFrameTimeStamp=%d",lastFrameTimeStamp));
            firstNext =true;
            hasNext = true;
        }

        public long getInTimeMs() {
            return time.getTimeStampMs();
        }

        @Override
        public Iterator createIterator(final MediaExtractor mediaExtractor, long durationUS) {
            prepare(mediaExtractor);
            return new Iterator() {
                @Override
                public boolean hasNext() {
                    return SingleFrameTime.this.hasNext();
                }

                @Override
                public long next(MediaExtractor mediaExtractor) {
                    return SingleFrameTime.this.next(mediaExtractor);
                }

                @Override
                public long getInTimeMs() {
                    return SingleFrameTime.this.getInTimeMs();
                }
            };
        }
    }

    /**
     * Picks numberOfConsecutiveFrames frames by taking every selectFrameInterval-th sample,
     * starting from the first sample that reaches the target, or from the seek position in sync
     * modes. The defaults are 8 frames, every sample.
     */
    public static class ConsecutiveFrameTime extends FrameTime{
        private Time startTime = new Time();
        private int numberOfConsecutiveFrames = 8;
        private int selectFrameInterval = 1;

        private long lastFrameTimeStamp;
        private int count = 0;
        /**
         * State for CLOSEST mode. It is 0 until the first counted sample. It then becomes -1 if
         * the earlier sample won, so returned times lag one sample behind, or 1 if the current
         * sample won.
         */
        private int firstFrame;
        private boolean firstNext = false;

        public ConsecutiveFrameTime(){

        }
        public ConsecutiveFrameTime(Time time){
            this.startTime = time;
        }

        public ConsecutiveFrameTime(Time time, int numberOfConsecutiveFrames){
            this.startTime = time;
            this.numberOfConsecutiveFrames = numberOfConsecutiveFrames;
        }

        public ConsecutiveFrameTime(Time time, int numberOfConsecutiveFrames, int selectFrameInterval){
            this.startTime = time;
            this.numberOfConsecutiveFrames = numberOfConsecutiveFrames;
            this.selectFrameInterval = selectFrameInterval;
        }

        public boolean hasNext(){
            // count is the number of samples counted so far. Example with 2 frames, every 3rd
            // sample: the samples with count 1 and 4 are returned, and iteration stops once count
            // reaches 6, since 6 / 3 = 2.
            return count / selectFrameInterval < numberOfConsecutiveFrames;
        }
        public long next(MediaExtractor mediaExtractor){
            if (firstNext)
                firstNext =false;
            else
                mediaExtractor.advance();
            long timeStamp = mediaExtractor.getSampleTime();
            long targetTime = startTime.getTimeStampMs() * 1000L; //US
            if (timeStamp < 0) {
                // Setting count to the full span makes hasNext false at end of stream.
                count = numberOfConsecutiveFrames * selectFrameInterval;
                return -1L;
            }
            switch (startTime.getMode()){
                case PREVIOUS:
                    if(timeStamp >= targetTime){
                        count++;
                        // PREVIOUS stays one sample behind: each counted sample returns the time
                        // of the sample before it, so the first frame is the last one before the
                        // target.
                        long tmp = lastFrameTimeStamp;
                        lastFrameTimeStamp = timeStamp;
                        if((count-1) % selectFrameInterval  == 0)
                            return tmp;
                        else
                            return -1L;
                    }else{
                        lastFrameTimeStamp = timeStamp;
                        return -1L;
                    }

                case CLOSEST:
                    if(timeStamp >= targetTime){
                        count++;
                        switch (firstFrame){
                            case 0:
                                // Uses the same tie rule as SingleFrameTime, so on equal distances
                                // the earlier sample is chosen. The first counted sample has count
                                // 1, so it is returned whichever way the choice goes.
                                if(timeStamp - targetTime >= targetTime - lastFrameTimeStamp ){
                                    firstFrame = -1;
                                    long tmp = lastFrameTimeStamp;
                                    lastFrameTimeStamp = timeStamp;
                                    return tmp;
                                }else{
                                    firstFrame = 1;
                                    return timeStamp;
                                }
                            case 1:
                                if((count-1) % selectFrameInterval  == 0)
                                    return timeStamp;
                                else
                                    return -1L;
                            case -1:
                                long tmp = lastFrameTimeStamp;
                                lastFrameTimeStamp = timeStamp;
                                if((count-1) % selectFrameInterval  == 0)
                                    return tmp;
                                else
                                    return -1L;
                        }
                    }else{
                        lastFrameTimeStamp = timeStamp;
                        return -1L;
                    }
                case NEXT:
                    if(timeStamp >= targetTime){
                        count++;
                        if((count-1) % selectFrameInterval  == 0)
                            return timeStamp;
                        else
                            return -1L;
                    }else{
                        return -1L;
                    }
                default:
                    // Sync modes count every sample from the seek position, the first one
                    // included.
                    count++;
                    if((count-1) % selectFrameInterval  == 0)
                        return timeStamp;
                    else
                        return -1L;
            }
        }


        public void prepare(MediaExtractor mediaExtractor) {
            long targetTime = startTime.getTimeStampMs() * 1000L; //US
            // Resetting count and firstFrame lets the same object be prepared again for a new run.
            firstFrame = 0;
            count = 0;
            switch (startTime.getMode()){
                case NEXT_SYNC:
                    mediaExtractor.seekTo(targetTime, 1); // next sync
                    break;
                case CLOSEST_SYNC:
                    mediaExtractor.seekTo(targetTime, 2); // closest sync
                    break;
                default:
                    mediaExtractor.seekTo(targetTime, 0); // previous sync
            }
            lastFrameTimeStamp = mediaExtractor.getSampleTime();
            Log.i(TAG, String.format("::prepare: lastFrameTimeStamp=%d",lastFrameTimeStamp));
            firstNext =true;
        }

        public long getInTimeMs() {
            return startTime.getTimeStampMs();
        }

        @Override
        public Iterator createIterator(final MediaExtractor mediaExtractor, long durationUS) {
            prepare(mediaExtractor);
            return new Iterator() {
                @Override
                public boolean hasNext() {
                    return ConsecutiveFrameTime.this.hasNext();
                }

                @Override
                public long next(MediaExtractor mediaExtractor) {
                    return ConsecutiveFrameTime.this.next(mediaExtractor);
                }

                @Override
                public long getInTimeMs() {
                    return ConsecutiveFrameTime.this.getInTimeMs();
                }
            };
        }
    }

    /**
     * Returns numberOfFrame frames spread evenly over a range. Unlike Time, startTime and endTime
     * here are in microseconds. An endTime of 0 or less, or one not before durationUS, makes the
     * range run to durationUS.
     */
    public static class FrameCountFrameTime extends FrameTime{
        private int current = 0;
        private boolean needToAdvance;
        private long lastSeekUs = 0;
        private int numberOfFrame = 10;
        private List<Long> outputSyncTimes = new ArrayList<Long>();
        boolean hasNext =true;
        private long startTime = 0L;
        private long endTime = -1L;

        public FrameCountFrameTime(){
        }

        public FrameCountFrameTime(int numberOfFrame){
            this.numberOfFrame = numberOfFrame;
        }

        public FrameCountFrameTime(int numberOfFrame,long startTime, long endTime){
            this.numberOfFrame = numberOfFrame;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        public Iterator createIterator(MediaExtractor mediaExtractor, long durationUS) {
            long duration = durationUS - startTime;
            if (endTime > 0 && endTime < durationUS)
                duration = endTime - startTime;
            current =0;
            mediaExtractor.seekTo(startTime, 0); // previous sync
            outputSyncTimes.clear();
            // For each frame i, records the sync sample that the previous-sync seek finds for
            // startTime + i × duration / numberOfFrame + 1. Example with a 10 s stream, start 0
            // and 4 frames: the targets are 1, 2,500,001, 5,000,001 and 7,500,001 µs.
            for(int i=0; i< numberOfFrame;i++){
                mediaExtractor.seekTo(startTime + (i* 1L * duration / numberOfFrame) + 1, 0); // previous sync
                outputSyncTimes.add(mediaExtractor.getSampleTime());
            }
            // Setting -1 forces a seek on the first next whenever the first recorded time is a
            // real timestamp.
            lastSeekUs = -1;
            hasNext = true;

            final long totolDuration = duration;

            return new Iterator() {
                @Override
                public long next(MediaExtractor mediaExtractor) {
                    // Frames that share a sync sample reuse the current position, so decoding
                    // carries on by advance instead of seeking back.
                    if(lastSeekUs != outputSyncTimes.get(current) ){
                        lastSeekUs = outputSyncTimes.get(current);
                        //Seek to the sync frame, ready for getting full frame after advance.
                        mediaExtractor.seekTo(lastSeekUs, 2); // closest sync
                        // The sample right after a seek is checked before any advance.
                        needToAdvance = false;
                    }
                    if(needToAdvance) {
                        // A failed advance ends the iteration through hasNext.
                        hasNext = mediaExtractor.advance();
                    }

                    long used_time_stamp = mediaExtractor.getSampleTime();
                    // Frame current is the first sample at or after startTime + totolDuration ×
                    // current / numberOfFrame; in the example above, frame 1 is the first sample
                    // at or after 2,500,000 µs.
                    boolean hasUsedFrame = used_time_stamp >=(startTime + (totolDuration *current / numberOfFrame));
                    if(hasUsedFrame){
                        current++;
                        return used_time_stamp;
                    }else{
                        needToAdvance = true;
                        return -1;
                    }
                }

                @Override
                public boolean hasNext() {
                    return hasNext  && current < numberOfFrame;
                }

                @Override
                public long getInTimeMs() {
                    return 0;
                }
            };
        }
    }
}
