/*
 * Holds one earthquake report, filled from a JSON object, a space-separated line or a Parcel, and
 * turns it into display text and a match against stored notification conditions. Sentinel strings
 * ("//" and "///") mark unknown values. setDepth and setMagnitude keep the numeric twins
 * depthValue and magnitudeValue in step with the raw strings. buildMessage and buildDateMessage
 * resolve epicenter and seismic scale text through Android string resources. findMatchingCondition
 * reads stored Condition rows through ConditionRepository and compares each with the report's
 * magnitude, scale and epicenter distance.
 */
package jp.co.telvitro.android.quake.model.vo;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jp.co.telvitro.android.quake.model.ConditionRepository;
import jp.co.telvitro.android.quake.util.DistanceCalculator;
import jp.twiple.android.quake.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Quake implements Parcelable {
    public static final Parcelable.Creator CREATOR = new QuakeCreator();
    
    private String quakeId;
    private long timeMillis;
    private int announceNo                    = 0;
    private int announceOrder                 = 0;
    /**
     * Sentinels for unknown values: "//" for training type, magnitude and scale, "///" for
     * epicenter code and depth.
     */
    private String trainingType               = "//";
    private String epicenterCode              = "///";
    private double latitude;
    private double longitude;

    private String depth                      = "///";
    /**
     * depthValue and magnitudeValue are the parsed forms of depth and magnitude and stay 0 while
     * those hold their sentinels.
     */
    private int depthValue                    = 0;
    private String magnitude                  = "//";
    private double magnitudeValue             = 0d;
    private String seismicScale                = "//";
    private long announceTimeMillis;
    
    public String getQuakeId() {
        return quakeId;
    }

    public String getTrainingType() {
        return trainingType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getDepth() {
        return depth;
    }

    public int getDepthValue() {
        return depthValue;
    }
    
    public String getMagnitude() {
        return magnitude;
    }
    
    public double getMagnitudeValue() {
        return magnitudeValue;
    }

    public String getSeismicScale() {
        return seismicScale;
    }

    public int getAnnounceOrder() {
        return this.announceOrder;
    }
    
    public int getAnnounceNo() {
        return this.announceNo;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    /**
     * Formats timeMillis with the device's default time zone and locale, since the
     * SimpleDateFormat is created without either.
     */
    public String formatTime(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(timeMillis));
    }
    
    public String formatAnnounceTime(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(announceTimeMillis));
    }
    
    public void setQuakeId(String quakeId) {
        this.quakeId = quakeId;
    }

    /**
     * Seconds are widened to long before multiplying, so 1,500,000,000 gives 1,500,000,000,000
     * instead of overflowing int.
     */
    public void setTimeSeconds(int time) {
        this.timeMillis = time * 1000L;
    }

    public void setAnnounceNo(int announceNo) {
        this.announceNo = announceNo;
    }
    
    public void setTrainingType(String trainingType) {
        this.trainingType = trainingType;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Any depth other than "///" must be a decimal integer, or Integer.parseInt throws
     * NumberFormatException to the caller; "///" leaves depthValue as it was.
     */
    public void setDepth(String depth) {
        this.depth = depth;
        if (!depth.equals("///")) {
            this.depthValue = Integer.parseInt(depth);
        }
    }
    
    /**
     * Magnitude arrives in tenths: "52" gives magnitudeValue 5.2; "//" leaves the previous value,
     * and a non-numeric string throws NumberFormatException.
     */
    public void setMagnitude(String magnitude) {
        this.magnitude = magnitude;
        if (!magnitude.equals("//")) {
            this.magnitudeValue = (Integer.parseInt(magnitude) / 10d);
        }
    }
    
    public void setSeismicScale(String seismicScale) {
        this.seismicScale = seismicScale;
    }

    public void setEpicenterCode(String epicenterCode) {
        this.epicenterCode = epicenterCode;
    }
    
    /**
     * Looks up a string resource named "epicenter_" plus the code in the app's own package; an id
     * of 0 or any exception during lookup falls back to the unknown_location text.
     */
    public String getLocationName(Context context) {
        String locationName;
        try {
            if (epicenterCode != "///") {
                String resourceName = "epicenter_" + epicenterCode;
                int stringResId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
                locationName = (stringResId == 0) ? null : context.getString(stringResId);
                if (locationName == null)
                    locationName = context.getString(R.string.unknown_location);
            } else {
                locationName = context.getString(R.string.unknown_location);
            }
            
        } catch (Exception e) {
            locationName = context.getString(R.string.unknown_location);
        }
        return locationName;
    }
    
    /**
     * Maps the scale code to its display text through a table rebuilt on each call; a code not in
     * the table, such as "5", returns null.
     */
    public String getSeismicScaleText(Context context) {
        HashMap<String, String> scaleText = new HashMap<String, String>();
        scaleText.put("//", context.getString(R.string.unknown));
        scaleText.put("00", context.getString(R.string.seismic_scale_00));
        scaleText.put("01", context.getString(R.string.seismic_scale_01));
        scaleText.put("02", context.getString(R.string.seismic_scale_02));
        scaleText.put("03", context.getString(R.string.seismic_scale_03));
        scaleText.put("04", context.getString(R.string.seismic_scale_04));
        scaleText.put("5-", context.getString(R.string.seismic_scale_5m));
        scaleText.put("5+", context.getString(R.string.seismic_scale_5p));
        scaleText.put("6-", context.getString(R.string.seismic_scale_6m));
        scaleText.put("6+", context.getString(R.string.seismic_scale_6p));
        scaleText.put("07", context.getString(R.string.seismic_scale_07));
        return scaleText.get(seismicScale);
    }
    
    /**
     * Picks one of four templates depending on whether depth and magnitude are present, then
     * appends the seismic scale text.
     */
    public String buildMessage(Context context) {
        StringBuffer sb = new StringBuffer();
        String locationName = getLocationName(context);
        // The local magnitude shadows the field, so the sentinel checks below use this.magnitude
        // while the templates receive magnitudeValue as text, e.g. 5.2 becomes "5.2".
        String magnitude = String.valueOf(this.magnitudeValue);
        if (!"///".equals(depth)) {
            if (!"//".equals(this.magnitude)) {
                sb.append(String.format(context.getString(R.string.quake_message_01, locationName, depthValue, magnitude)));
            } else {
                sb.append(String.format(context.getString(R.string.quake_message_02, locationName, depthValue)));
            }
        } else {
            if (!"//".equals(this.magnitude)) {
                sb.append(String.format(context.getString(R.string.quake_message_03, locationName, magnitude)));
            } else {
                sb.append(String.format(context.getString(R.string.quake_message_04, locationName)));
            }
            
        }
        sb.append(String.format(context.getString(R.string.quake_message_05, getSeismicScaleText(context))));
        return sb.toString();
    }
    
    /**
     * Prefixes buildMessage's text with the event time in the default time zone; any exception,
     * including one from a resource lookup, makes the result an empty string.
     */
    public String buildDateMessage(Context context) {
        String text = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            text = String.format(context.getString(R.string.quake_message_date), sdf.format(new Date(this.timeMillis)), buildMessage(context));
        } catch (Exception e) {
            
        }
        return text;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; a field added to one side must be
     * added at the same position on the other.
     */
    Quake(Parcel in) {
        this.quakeId        = in.readString();
        this.timeMillis      = in.readLong();
        this.announceNo     = in.readInt();
        this.trainingType    = in.readString();
        this.epicenterCode  = in.readString();
        this.latitude       = in.readDouble();
        this.longitude      = in.readDouble();
        this.depth           =in.readString();
        this.depthValue     = in.readInt();
        this.magnitude       =in.readString();
        this.magnitudeValue = in.readDouble();
        this.seismicScale    =in.readString();
    }

    public Quake() {
    }

    /**
     * Only JSONException is turned into "Parse Error"; a NumberFormatException from
     * announce_order, depth or magnitude reaches the caller unchanged. Fields set before a failing
     * key keep their new values. Both times arrive in seconds and are scaled to milliseconds.
     */
    public void parseJson(JSONObject json) throws Exception {
        try {
            this.quakeId         = json.getString("quake_id");
            setTimeSeconds(json.getInt("quake_time"));
            this.announceNo     = json.getInt("announce_no");
            this.announceOrder  = Integer.parseInt(json.getString("announce_order"));
            this.announceTimeMillis = json.getInt("announce_time") * 1000L;
            this.epicenterCode  = json.getString("epicenter_code");
            this.latitude       = json.getDouble("epicenter_lat");
            this.longitude      = json.getDouble("epicenter_lng");
            setDepth(json.getString("depth"));
            setMagnitude(json.getString("magnitude"));
            this.seismicScale    = json.getString("seismic_scale");
        } catch (JSONException e) {
            throw new Exception("Parse Error");
        }
    }
    
    /**
     * Expects at least ten space-separated tokens: id, time, announce number, training type,
     * epicenter code, lat, lng, depth, magnitude and seismic scale. Any failure becomes "Parse
     * Error", including a missing token or a first token shorter than two characters.
     */
    public void parseLine(String line) throws Exception {
        // Splits on single spaces, so two spaces in a row produce an empty token and shift every
        // later field.
        String tokens[]            = line.split(" ");
        try {
            // An "ND" prefix is stripped from the id, e.g. "ND123" becomes "123".
            if (tokens[0].substring(0, 2).equals("ND")) {
                this.quakeId         = tokens[0].substring(2);
            } else {
                this.quakeId         = tokens[0];
            }
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                // The time token carries a two-digit year; "20" is prepended to fit
                // yyyyMMddHHmmss, and parsing uses the default time zone. A failure is only
                // printed and leaves timeMillis unchanged.
                this.timeMillis = sdf.parse("20" + tokens[1]).getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.announceNo     = Integer.parseInt(tokens[2]);
            setTrainingType(tokens[3]);
            this.epicenterCode  = tokens[4];
            // Coordinates are given in tenths of a degree: "355" becomes 35.5.
            this.latitude       = Integer.parseInt(tokens[5]) / 10d;
            this.longitude      = Integer.parseInt(tokens[6]) / 10d;
            setDepth(tokens[7]);
            setMagnitude(tokens[8]);
            this.seismicScale    = tokens[9];
        } catch (Exception e) {
            throw new Exception("Parse Error");
        }
    }
    
    /**
     * 条件と合致するか判定し、合致した条件のIDを返します
     */
    public int findMatchingCondition(Context context, Location lastLocation)  {
        // Returns -1 when trainingType is not "00" or nothing matched. Returns 0 when there are
        // no condition rows. Otherwise returns the _id of the first matching enabled row in cursor
        // order.
        int conditionId = -1;
        // "00" の場合のみ条件を判定する
        if (this.trainingType.equals("00")) {
            // The normal exits below close both the cursor and the repository before returning.
            ConditionRepository conditionStore = new ConditionRepository(context);
            Cursor cursor = conditionStore.getAllConditions();
            Log.d("TwipleQuake", "ConditionCount=" + cursor.getCount());
            if (cursor.getCount() <= 0) {
                conditionId = 0;
                cursor.close();
                conditionStore.close();
            } else {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    Condition condition = new Condition();
                    condition.loadFromCursor(cursor);
                    
                    if (!condition.enabled) {
                        cursor.moveToNext();
                        continue;
                    }
                    
                    // Thresholds are parsed per enabled row; a non-numeric magnitude or intensity
                    // throws NumberFormatException out of this method.
                    double conMagnitude = Double.parseDouble(condition.magnitude);
                    int conSeismicScale = Integer.parseInt(condition.intensity);
                    
                    // do/while(false) runs once and lets each failed test break to the moveToNext
                    // below, skipping this row.
                    do {
                        // Scale codes map to a rank from 1 to 9 in increasing strength, e.g. "5+"
                        // to 6; "00", "//" and any other code stay 0. With a condition of
                        // magnitude "6" and intensity "5", a report of M5.2 at "5+" passes because
                        // 5 > 6 is false, while M5.2 at "04" (rank 4) is skipped.
                        int myScale = 0;
                        if (seismicScale.equals("01")) {
                            myScale = 1;
                        } else if (seismicScale.equals("02")) {
                            myScale = 2;
                        } else if (seismicScale.equals("03")) {
                            myScale = 3;
                        } else if (seismicScale.equals("04")) {
                            myScale = 4;
                        } else if (seismicScale.equals("5-")) {
                            myScale = 5;
                        } else if (seismicScale.equals("5+")) {
                            myScale = 6;
                        } else if (seismicScale.equals("6-")) {
                            myScale = 7;
                        } else if (seismicScale.equals("6+")) {
                            myScale = 8;
                        } else if (seismicScale.equals("07")) {
                            myScale = 9;
                        }
                        // マグニチュードと震度のどちらかが条件を満たせば次の判定へ進む
                        if (conMagnitude > magnitudeValue && conSeismicScale > myScale) break;
                        // A maxDistance that does not parse leaves 4000; a value of 0 turns off
                        // both distance checks below.
                        int conDistance = 4000;
                        try {
                            conDistance  = Integer.parseInt(condition.maxDistance);
                        } catch (Exception e) {
                            
                        }
                        boolean anyValidLocation = false;
                        // The last known location is used only when the flag is set, the distance
                        // is non-zero and a location was passed; then it is the only point tested.
                        if (condition.useLastKnownLocation) {
                            if (conDistance != 0) {
                                Log.d("TwipleQuake", "Using Last known Location");
                                if (lastLocation != null) {
                                    anyValidLocation = true;
                                    double distance = DistanceCalculator.geodesicDistance(lastLocation.getLatitude(), lastLocation.getLongitude(), this.latitude, this.longitude);
                                    distance = distance / 1000;
                                    Log.d("TwipleQuake", "maxDistance=" + conDistance);
                                    Log.d("TwipleQuake", "distance=" + distance);
                                    // A distance equal to maxDistance still matches; only a larger
                                    // one skips the row.
                                    if (conDistance < distance) break;
                                }
                            }
                        }
                        // Falls back to the stored point when no last known location was tested
                        // and neither stored coordinate is 0. If neither point is usable, the row
                        // matches on magnitude or scale alone.
                        if (!anyValidLocation && condition.latitude != 0 && condition.longitude != 0 && conDistance != 0) {
                            Log.d("TwipleQuake", "Using setting Location");
                            anyValidLocation = true;
                            double distance = DistanceCalculator.geodesicDistance(condition.latitude, condition.longitude, this.latitude, this.longitude);
                            distance = distance / 1000; // m to km
                            Log.d("TwipleQuake", "maxDistance=" + conDistance);
                            Log.d("TwipleQuake", "distance=" + distance);
                            if (conDistance < distance) break; 
                        }
                        
                        // The first passing row in cursor order wins, so later rows are never
                        // examined.
                        conditionId = condition.conditionId;
                        cursor.close();
                        conditionStore.close();
                        Log.d("TwipleQuake", "match condition Name=" + condition.label);
                        return conditionId;
                    } while (false);
                    cursor.moveToNext();
                }
                // Reached after every row was disabled or failed a test; conditionId is still -1
                // here.
                Log.d("TwipleQuake", "Did not match any condition.");
                cursor.close();
                conditionStore.close();
            }
        }
        return conditionId;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.quakeId);
        out.writeLong(this.timeMillis);
        out.writeInt(this.announceNo);
        out.writeString(this.trainingType);
        out.writeString(this.epicenterCode);
        out.writeDouble(this.latitude);
        out.writeDouble(this.longitude);
        out.writeString(this.depth);
        out.writeInt(this.depthValue);
        out.writeString(this.magnitude);
        out.writeDouble(this.magnitudeValue);
        out.writeString(this.seismicScale);
    }
    

}
