/*
 * Builds the in-memory list of car parks from two bundled JSON resources. The constructor first
 * reads park details, then reads vacancy figures and attaches each one to the park with the same
 * id. Because of this, the order of the two loads matters: vacancies read before any park exists
 * would all be dropped. Both parsers walk the JSON with a streaming reader, picking known keys and
 * skipping the rest. Each stops quietly on an I/O failure and keeps whatever was loaded up to that
 * point.
 */
package mobi.ixlarel.roadex.object;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import mobi.ixlarel.roadex.R;

public class ParkingAreas
{
    private Context _context;
    private List<ParkingArea> _parkingAreas = new ArrayList<ParkingArea>();

    public ParkingAreas(Context context)
    {
        _context = context;

        // Must run before loadVacancyData, which looks parks up by id in the list this fills.
        loadData();
        loadVacancyData();
    }

    public List<ParkingArea> getParkingAreas()
    {
        return _parkingAreas;
    }

    /**
     * A linear scan that returns the first park with that id, or null if none matches. With
     * duplicate ids, the later parks are never found.
     */
    public ParkingArea getParkingArea(String parkingAreaId)
    {
        for (ParkingArea parkingArea : _parkingAreas)
        {
            if (parkingArea.getId().equals(parkingAreaId))
            {
                return parkingArea;
            }
        }
        return null;
    }

    /**
     * Expects an object whose every value is an array of park objects. The keys naming those
     * arrays are read and ignored, so parks from all arrays end up in one list in file order.
     */
    private void loadData()
    {
        try
        {
            InputStream in = _context.getResources().openRawResource(R.raw.parking_zh);
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext())
            {
                reader.nextName();
                reader.beginArray();
                while (reader.hasNext())
                {
                    List<String> openHours = new ArrayList<String>();
                    reader.beginObject();
                    // Defaults used when a key is absent: empty strings and 0.0 coordinates. A
                    // park missing its position is therefore placed at latitude and longitude
                    // zero.
                    String id = "";
                    String parkingAreaName = "";
                    String district = "";
                    String address = "";
                    String contact = "";
                    String thumbnailUrl = "";
                    double latitude = 0.0;
                    double longitude = 0.0;
                    while (reader.hasNext())
                    {
                        String itemName = reader.nextName();
                        if (itemName.equals("park_Id"))
                        {
                            id = reader.nextString();
                        }
                        else if (itemName.equals("name"))
                        {
                            parkingAreaName = reader.nextString();
                        }
                        else if (itemName.equals("district"))
                        {
                            district = reader.nextString();
                        }
                        else if (itemName.equals("displayAddress"))
                        {
                            address = reader.nextString();
                        }
                        else if (itemName.equals("latitude"))
                        {
                            latitude = reader.nextDouble();
                        }
                        else if (itemName.equals("longitude"))
                        {
                            longitude = reader.nextDouble();
                        }
                        else if (itemName.equals("contactNo"))
                        {
                            contact = reader.nextString();
                        }
                        else if (itemName.equals("renditionUrls"))
                        {
                            // Only the thumbnail entry is taken from the nested URL object; other
                            // renditions are skipped.
                            reader.beginObject();
                            while (reader.hasNext())
                            {
                                if (reader.nextName().equals("thumbnail"))
                                {
                                    thumbnailUrl = reader.nextString();
                                }
                                else
                                {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        }
                        else if (itemName.equals("openingHours"))
                        {
                            reader.beginArray();
                            while (reader.hasNext())
                            {
                                reader.beginObject();
                                String open = "";
                                String close = "";
                                String weekday = "";
                                boolean excludeHolidays = false;
                                while (reader.hasNext())
                                {
                                    String hourName = reader.nextName();
                                    if (hourName.equals("periodStart"))
                                    {
                                        open = reader.nextString();
                                    }
                                    else if (hourName.equals("periodEnd"))
                                    {
                                        close = reader.nextString();
                                    }
                                    else if (hourName.equals("excludePublicHoliday"))
                                    {
                                        excludeHolidays = reader.nextBoolean();
                                    }
                                    else if (hourName.equals("weekdays"))
                                    {
                                        // The weekday names are joined with commas in the order
                                        // they appear in the array.
                                        List<String> weekdays = new ArrayList<String>();
                                        reader.beginArray();
                                        while (reader.hasNext())
                                        {
                                            weekdays.add(reader.nextString());
                                        }
                                        reader.endArray();
                                        weekday = TextUtils.join(",", weekdays.toArray(new String[weekdays.size()]));
                                    }
                                    else
                                    {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                                // Each period becomes one string of three pipe-separated parts.
                                // For periodStart 08:00, periodEnd 20:00, weekdays MON and TUE and
                                // excludePublicHoliday true, the result is 08:00 -
                                // 20:00|MON,TUE|true. A missing weekdays list leaves the middle
                                // part empty, and a missing flag gives false.
                                String hours = String.format("%s|%s|%s", String.format("%s - %s", open, close), weekday, excludeHolidays);
                                openHours.add(hours);
                            }
                            reader.endArray();
                        }
                        else
                        {
                            // skipValue consumes the whole value, nested or not, so the reader
                            // stays positioned on the next key.
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // The park is built after endObject, once all its keys are read, so key order
                    // inside the object does not matter here, unlike in loadVacancyData.
                    _parkingAreas.add(new ParkingArea(id, parkingAreaName, district, address,
                            latitude, longitude, contact, thumbnailUrl, openHours));
                }
                reader.endArray();
            }
            reader.endObject();
            reader.close();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the same outer shape as loadData. Each object carries park_Id and one array of vacancy
     * entries per car type.
     */
    private void loadVacancyData()
    {
        // The reader and its stream are closed whether parsing ends or fails.
        try (InputStream in = _context.getResources().openRawResource(R.raw.parking_vacancy);
             JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8")))
        {
            reader.beginObject();
            while (reader.hasNext())
            {
                reader.nextName();
                reader.beginArray();
                while (reader.hasNext())
                {
                    reader.beginObject();
                    // park_Id must come before the car-type arrays in each object. Otherwise id is
                    // still "" when the vacancies are read, and they are left out.
                    String id = "";
                    while (reader.hasNext())
                    {
                        String carTypeName = reader.nextName();
                        if (carTypeName.equals("park_Id"))
                        {
                            id = reader.nextString();
                        }
                        else if (carTypeName.equals("privateCar") || carTypeName.equals("LGV") ||
                                carTypeName.equals("HGV") || carTypeName.equals("motorCycle"))
                        {
                            reader.beginArray();

                            while (reader.hasNext())
                            {
                                reader.beginObject();
                                String vacancyType = "";
                                String lastUpdate = "";
                                // Absent fields fall back to an empty type and zero counts. An
                                // empty type leaves the vacancy marked unavailable.
                                int totalVacancy = 0;
                                int totalElectronicCarVacancy = 0;
                                while (reader.hasNext())
                                {
                                    String vacancyName = reader.nextName();
                                    if (vacancyName.equals("vacancy_type"))
                                    {
                                        vacancyType = reader.nextString();
                                    }
                                    else if (vacancyName.equals("vacancyEV"))
                                    {
                                        totalElectronicCarVacancy = reader.nextInt();
                                    }
                                    else if (vacancyName.equals("vacancy"))
                                    {
                                        totalVacancy = reader.nextInt();
                                    }
                                    else if (vacancyName.equals("lastupdate"))
                                    {
                                        lastUpdate = reader.nextString();
                                    }
                                    else
                                    {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                                // With no matching park, getParkingArea returns null and the
                                // vacancy is left out.
                                ParkingArea parkingArea = getParkingArea(id);
                                if (parkingArea != null)
                                    parkingArea.addVacancy(carTypeName, vacancyType, totalVacancy, totalElectronicCarVacancy, lastUpdate);
                            }
                            reader.endArray();
                        }
                        else
                        {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                reader.endArray();
            }
            reader.endObject();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
