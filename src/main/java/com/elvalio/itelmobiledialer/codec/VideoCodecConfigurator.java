/*
 * Finds a hardware video encoder for H.264 ("video/avc") and H.263 ("video/3gpp") and records what
 * it found in SharedPreferences: the encoder name, a preferred YUV 4:2:0 color format, or
 * "not_found". runCodecProbe starts a background task, and that task calls probeEncoder for each
 * type only when neither encoder name is stored yet. The task also sets the shared static
 * availability flags and writes "video_codec_library_ffmpeg" as the next-run H.264 choice for old
 * platforms and for models in problemModels. Later readers of the preferences depend on these keys
 * and on the color format being stored as the decimal string of the MediaCodecInfo constant.
 */
package com.elvalio.itelmobiledialer.codec;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;

import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

/**
 * Holds only static members, so its flags and model list are shared by the whole process and are
 * written by the probe task off the main thread.
 */
public final class VideoCodecConfigurator {

    /**
     * MIME strings are matched with contains(), both against the encoder's supported types and
     * when choosing which preference keys to write.
     */
    private static final String AVC = "video/avc";
    private static final String THREEGPP = "video/3gpp";

    /**
     * Filled by initProblemModels on every doInBackground run and compared case-insensitively with
     * Build.MODEL to force the ffmpeg library for H.264.
     */
    public static ArrayList<String> problemModels = new ArrayList<String>();

    /**
     * Set from whether the stored encoder-name preference differs from "not_found"; a missing key
     * reads as "not_found", so an unprobed device counts as unavailable.
     */
    public static boolean h264Available = false;
    public static boolean h263Available = false;

    public static boolean codecProbed = false;

    /**
     * Runs synchronously with blocking commit() writes, which is why it is called from the task's
     * doInBackground; it returns early once a name or color format has been saved.
     */
    public static void probeEncoder(String mimeType, SharedPreferences pref) {
        MediaCodecInfo codecInfo = null;

        int numCodecs = MediaCodecList.getCodecCount();
        // Takes the first encoder in MediaCodecList order whose type matches; the loop condition
        // stops as soon as codecInfo is set, so later encoders are never looked at.
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            Log.i("SupportedCodec", "name : " + info.getName()+" isEncoder = "+info.isEncoder());
            if (!info.isEncoder()) {
                continue;
            }

            boolean match = false;
            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length && match == false; j++) {
                // Substring match: a supported type such as "video/avc" matches the mimeType
                // "video/avc", and so does any longer type that contains it.
                if (types[j].contains(mimeType)) {
                    match = true;
                }
            }

            if (!match) {
                continue;
            }
            codecInfo = info;
        }
        // With no matching encoder only the name key is set to "not_found"; the color format key
        // is left as it was.
        if (codecInfo == null) {
            Log.e("VideoConfiguration", "codecInfo null");
            if (mimeType.contains(AVC)) {
                pref.edit().putString("video_available_mediacodec_h264_encoder_name", "not_found").commit();
                Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME : NOT_FOUND");
            } else if (mimeType.contains(THREEGPP)) {
                pref.edit().putString("video_available_mediacodec_h263_encoder_name", "not_found").commit();
                Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME : NOT_FOUND");
            }

            return;
        } else {
            // Encoders whose lower-cased name contains "mtk" keep their name, but the next run is
            // switched to the ffmpeg library and no color format is probed or stored.
            if(codecInfo.getName().toLowerCase().contains("mtk")){
                if(mimeType.contains(AVC)){
                    pref.edit().putString("video_available_mediacodec_h264_encoder_name", codecInfo.getName()).commit();
                    pref.edit().putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg").commit();
                    Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME : " + codecInfo.getName());
                    Log.i("VideoConfiguration", "saving sharedpref : VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H264 : VIDEO_CODEC_LIBRARY_FFMPEG");
                    return;
                }
                else if(mimeType.contains(THREEGPP)){
                    pref.edit().putString("video_available_mediacodec_h263_encoder_name", codecInfo.getName()).commit();
                    pref.edit().putString("video_selected_codec_for_next_run_for_h263", "video_codec_library_ffmpeg").commit();
                    Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME : " + codecInfo.getName());
                    Log.i("VideoConfiguration", "saving sharedpref : VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H263 : VIDEO_CODEC_LIBRARY_FFMPEG");
                    return;
                }
            }
            else {
                if (mimeType.contains(AVC)) {
                    pref.edit().putString("video_available_mediacodec_h264_encoder_name", codecInfo.getName()).commit();
                    Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME : " + codecInfo.getName());
                } else if (mimeType.contains(THREEGPP)) {
                    pref.edit().putString("video_available_mediacodec_h263_encoder_name", codecInfo.getName()).commit();
                    Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME : " + codecInfo.getName());
                }

                try {
                    // Any exception while reading capabilities skips the format scan and goes to
                    // the trial-configure fallback in the catch block.
                    MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(mimeType);

                    for (int i = 0; i < caps.colorFormats.length; i++) {
                        Log.i("ColorFormat", caps.colorFormats[i] + "");
                    }

                    // Each pass scans the whole array for one format, so the order of the passes
                    // sets the priority, not the encoder's list order: for colorFormats [Planar,
                    // SemiPlanar], this first pass picks SemiPlanar even though it is listed
                    // second.
                    for (int i = 0; i < caps.colorFormats.length; i++) {
                        if (caps.colorFormats[i] == COLOR_FormatYUV420SemiPlanar) {
                            Log.i("ColorFormat", "COLOR_FormatYUV420SemiPlanar found!");
                            if (mimeType.contains(AVC)) {
                                pref.edit().putString("video_available_mediacodec_colorformat_for_h264", COLOR_FormatYUV420SemiPlanar + "").commit();
                                Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420SemiPlanar");
                            } else if (mimeType.contains(THREEGPP)) {
                                pref.edit().putString("video_available_mediacodec_colorformat_for_h263", COLOR_FormatYUV420SemiPlanar + "").commit();
                                Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420SemiPlanar");
                            }
                            return;
                        }
                    }

                    // Second choice, reached only when SemiPlanar is absent; it is followed by the
                    // TI packed semi-planar format, then planar, then packed planar.
                    for (int i = 0; i < caps.colorFormats.length; i++) {
                        if (caps.colorFormats[i] == COLOR_FormatYUV420PackedSemiPlanar) {
                            Log.i("ColorFormat", "COLOR_FormatYUV420PackedSemiPlanar found!");
                            if (mimeType.contains(AVC)) {
                                pref.edit().putString("video_available_mediacodec_colorformat_for_h264", COLOR_FormatYUV420PackedSemiPlanar + "").commit();
                                Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420PackedSemiPlanar");
                            } else if (mimeType.contains(THREEGPP)) {
                                pref.edit().putString("video_available_mediacodec_colorformat_for_h263", COLOR_FormatYUV420PackedSemiPlanar + "").commit();
                                Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420PackedSemiPlanar");
                            }
                            return;
                        }
                    }

                    for (int i = 0; i < caps.colorFormats.length; i++) {
                        if (caps.colorFormats[i] == COLOR_TI_FormatYUV420PackedSemiPlanar) {
                            Log.i("ColorFormat", "COLOR_TI_FormatYUV420PackedSemiPlanar found!");
                            if (mimeType.contains(AVC)) {
                                pref.edit().putString("video_available_mediacodec_colorformat_for_h264", COLOR_TI_FormatYUV420PackedSemiPlanar + "").commit();
                                Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_TI_FormatYUV420PackedSemiPlanar");
                            } else if (mimeType.contains(THREEGPP)) {
                                pref.edit().putString("video_available_mediacodec_colorformat_for_h263", COLOR_TI_FormatYUV420PackedSemiPlanar + "").commit();
                                Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_TI_FormatYUV420PackedSemiPlanar");
                            }
                            return;
                        }
                    }

                    // Planar formats come after all three semi-planar ones; if none of the five
                    // formats is listed, control leaves the try block and falls to the "not_found"
                    // write below.
                    for (int i = 0; i < caps.colorFormats.length; i++) {
                        if (caps.colorFormats[i] == COLOR_FormatYUV420Planar) {
                            Log.i("ColorFormat", "COLOR_FormatYUV420SemiPlanar found!");
                            if (mimeType.contains(AVC)) {
                                pref.edit().putString("video_available_mediacodec_colorformat_for_h264", COLOR_FormatYUV420Planar + "").commit();
                                Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420Planar");
                            } else if (mimeType.contains(THREEGPP)) {
                                pref.edit().putString("video_available_mediacodec_colorformat_for_h263", COLOR_FormatYUV420Planar + "").commit();
                                Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420Planar");
                            }
                            return;
                        }
                    }

                    for (int i = 0; i < caps.colorFormats.length; i++) {
                        if (caps.colorFormats[i] == COLOR_FormatYUV420PackedPlanar) {
                            Log.i("ColorFormat", "COLOR_FormatYUV420PackedPlanar found!");
                            if (mimeType.contains(AVC)) {
                                pref.edit().putString("video_available_mediacodec_colorformat_for_h264", COLOR_FormatYUV420PackedPlanar + "").commit();
                                Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420PackedPlanar");
                            } else if (mimeType.contains(THREEGPP)) {
                                pref.edit().putString("video_available_mediacodec_colorformat_for_h263", COLOR_FormatYUV420PackedPlanar + "").commit();
                                Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420PackedPlanar");
                            }
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Falls back to building an encoder by type and treating a successful
                    // configure() as proof that a color format is accepted.
                    try {
                        MediaCodec mediaCodec = MediaCodec.createEncoderByType(mimeType);
                        // Any mimeType without "video/avc" is written under the H.263 key here,
                        // unlike the other branches, which test for both types.
                        String colorFormatKey = mimeType.contains(AVC) ? "video_available_mediacodec_colorformat_for_h264" : "video_available_mediacodec_colorformat_for_h263";
                        // A small 320x240 format at 125000 bit/s, 15 frames/s and a one-second
                        // key-frame interval keeps the trial configure cheap.
                        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, 320, 240);
                        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 125000);
                        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
                        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
                        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

                        try {
                            // Semi-planar is tried first; on success the codec is released before
                            // the value is saved, and the method returns.
                            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, COLOR_FormatYUV420SemiPlanar);
                            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                            mediaCodec.release();
                            pref.edit().putString(colorFormatKey, COLOR_FormatYUV420SemiPlanar + "").commit();
                            Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420SemiPlanar");
                            return;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            Log.e("VideoConfiguration", "Exception while trying to configure mediacodec with COLOR_FormatYUV420SemiPlanar");
                            try {
                                // The same codec and format are reused with only the color format
                                // changed, so planar is tried once after semi-planar fails.
                                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, COLOR_FormatYUV420Planar);
                                mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                                mediaCodec.release();
                                pref.edit().putString(colorFormatKey, COLOR_FormatYUV420Planar + "").commit();
                                Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420Planar");
                                return;
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                Log.e("VideoConfiguration", "Exception while trying to configure mediacodec with COLOR_FormatYUV420Planar");
                            }
                        }
                        // Reached only when both configure attempts threw; the codec is released
                        // here, and execution then continues to the "not_found" write.
                        mediaCodec.release();


                    } catch (Exception e2) {
                        e2.printStackTrace();
                        Log.e("VideoConfiguration", "Error while creating the testing mediacodec");
                    }
                }
                // All attempt failed, no suitable colorformat
                if (mimeType.contains(AVC)) {
                    // Reached after the format scan finds nothing, or after both trial configures
                    // fail, or when creating the test codec fails.
                    pref.edit().putString("video_available_mediacodec_colorformat_for_h264", "not_found").commit();
                    Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : NOT_FOUND");
                } else if (mimeType.contains(THREEGPP)) {
                    pref.edit().putString("video_available_mediacodec_colorformat_for_h263", "not_found").commit();
                    Log.i("VideoConfiguration", "saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : NOT_FOUND");
                }
            }
        }
    }

    /**
     * Uses the raw AsyncTask type, so the parameter and result are plain Objects; the result is
     * the status string "Old" or "Executed", which onPostExecute reads.
     */
    private static final class CodecProbeTask extends AsyncTask {

        /**
         * The same preferences object that probeEncoder writes to and that both doInBackground and
         * onPostExecute read from.
         */
        SharedPreferences pref;

        CodecProbeTask(SharedPreferences pref) {
            this.pref = pref;
        }

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // A stored name means a probe already ran on an earlier launch; "not_found" in either
            // key counts as missing.
            String h264EncoderName = pref.getString("video_available_mediacodec_h264_encoder_name", "not_found");
            String h263EncoderName = pref.getString("video_available_mediacodec_h263_encoder_name", "not_found");

            h264Available = !h264EncoderName.equals("not_found");
            h263Available = !h263EncoderName.equals("not_found");

            // Called on every run, so the list gains the same entries each time the task executes.
            initProblemModels();

            // When either encoder is already known, probing is skipped; only the problem-model
            // check runs, and "Old" is returned, so onPostExecute changes nothing.
            if (h264Available || h263Available) {
                Log.i("VideoConfiguration", "Device Model: " + Build.MODEL.toUpperCase());
                for (String pModel : problemModels) {
                    // Only the H.264 next-run key is overridden, even when the only known encoder
                    // is H.263.
                    if (pModel.toUpperCase().equals(Build.MODEL.toUpperCase())) {
                        pref.edit().putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg").commit();
                    }
                }
                return "Old";
            }

            // The device has not been probed yet
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Runs at API 16 and above: H.264 first, then H.263, each writing its own keys.
                probeEncoder(AVC, pref);
                probeEncoder(THREEGPP, pref);
            } else {
                // Below API 16 no encoder is probed; H.264 is set to use the ffmpeg library on the
                // next run.
                pref.edit().putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg").commit();
            }
            Log.i("VideoConfiguration", "Device Model: " + Build.MODEL.toUpperCase());
            // The model check runs again after probing, so a listed model overrides any choice
            // probeEncoder just saved.
            for (String pModel : problemModels) {
                if (pModel.toUpperCase().equals(Build.MODEL.toUpperCase())) {
                    pref.edit().putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg").commit();
                }
            }

            // "Executed" tells onPostExecute to refresh the flags from what probeEncoder wrote;
            // the older-platform branch returns "Old" and the flags stay as set above.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? "Executed" : "Old";
        }

        @Override
        protected final void onProgressUpdate(Object... values) {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground and casts its result, which is always
            // one of the two strings returned there.
            String status = (String) result;
            if (status.equals("Executed")) {
                String h264EncoderName = pref.getString("video_available_mediacodec_h264_encoder_name", "not_found");
                String h263EncoderName = pref.getString("video_available_mediacodec_h263_encoder_name", "not_found");

                // Re-reads the names probeEncoder saved during this run, so an encoder found now
                // is marked available once the task finishes.
                h264Available = !h264EncoderName.equals("not_found");
                h263Available = !h263EncoderName.equals("not_found");
            }
        }
    }

    /**
     * Starts the probe asynchronously and returns at once; the static flags reflect the probe only
     * after the task completes.
     */
    public static void runCodecProbe(SharedPreferences pref) {
        CodecProbeTask probeTask = new CodecProbeTask(pref);
        // The "" argument is passed to doInBackground, which does not read it.
        probeTask.execute("");
    }

    /**
     * Returns "" for null or empty input and the unchanged string when the first character is
     * already upper case; for example "abc" becomes "Abc".
     */
    private static String capitalizeFirst(String s) {
        if (s == null || s.length() == 0)
            return "";
        char first = s.charAt(0);
        return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
    }

    /**
     * Builds a display name from the manufacturer and model and checks it against a locally built
     * list; below API 10 (GINGERBREAD_MR1) the answer is false with no lookup.
     */
    public static boolean isDeviceAllowed() {
        String deviceName = null;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            return false;
        }
        // A model that already begins with the manufacturer is used alone: with manufacturer
        // "abc", model "abc Z10" gives "Abc Z10", while model "Z10" gives "Abc Z10" by joining the
        // two with a space.
        if (model.startsWith(manufacturer)) {
            deviceName = capitalizeFirst(model);
        } else {
            deviceName = capitalizeFirst(manufacturer) + " " + model;
        }

        // The list is created on each call, and the result is the negation of membership.
        ArrayList<String> allowedDeviceList = new ArrayList<String>();
        return !allowedDeviceList.contains(deviceName);
    }


    /**
     * Appends fixed model strings that doInBackground compares with Build.MODEL in upper case;
     * entries are not de-duplicated across calls.
     */
    static void initProblemModels() {
        problemModels.add("SM-G900F");
        problemModels.add("SM-N915G");
        problemModels.add("SM-G7102");
        problemModels.add("SGH-T599N");
        problemModels.add("LG-P716");
        problemModels.add("SM-G355H");
        problemModels.add("GT-18262");
        problemModels.add("Symphony C6086");
        problemModels.add("C6086");
        problemModels.add("MediaPad 10 Link+");
        problemModels.add("GT-I9082");
        problemModels.add("SM-G531H");
        problemModels.add("SM-J200H");
    }
}
