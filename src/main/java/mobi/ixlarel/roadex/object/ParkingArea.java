/*
 * Describes one car park: its identity, address, contact, thumbnail link, opening hour strings and
 * map position. It also holds a list of vacancy records that are added after construction. Each
 * Vacancy turns a vacancy type and count from the data into an availability flag and a count for
 * display.
 */
package mobi.ixlarel.roadex.object;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.ixlarel.library.core.utils.DateTime;

public class ParkingArea
{
    /**
     * Constant names must match the car-type keys of the vacancy data exactly, because addVacancy
     * looks them up with valueOf. An unknown name throws IllegalArgumentException.
     */
    public enum CAR_TYPES { privateCar, LGV, HGV, CV, coach, motorCycle };

    private String _id;
    private String _name;
    private String _district;
    private String _address;
    private String _contact;
    private String _imageUrl;
    private List<String> _openingHours;
    private LatLng _position;
    private List<Vacancy> _vacancies = new ArrayList<Vacancy>();

    public ParkingArea(String parkId, String name, String district, String displayAddress,
                       double latitude, double longitude, String contactNo,
                       String thumbnail, List openingHours)
    {
        _id = parkId;
        _name = name;
        _district = district;
        _address = displayAddress;
        _contact = contactNo;
        _imageUrl = thumbnail;
        // The list is stored as passed in, not copied, and its parameter is raw-typed.
        // ParkingAreas passes strings formatted as range|weekdays|holiday flag.
        _openingHours = openingHours;
        _position = new LatLng(latitude, longitude);
    }

    public String getId()
    {
        return _id;
    }

    public String getDistrict()
    {
        return _district;
    }

    public String getName()
    {
        return _name;
    }

    public String getAddress()
    {
        return _address;
    }

    public String getContact()
    {
        return _contact;
    }

    public String getImageUrl()
    {
        return _imageUrl;
    }

    public List<String> getOpeningHours()
    {
        return _openingHours;
    }

    public LatLng getPosition()
    {
        return _position;
    }

    public List<Vacancy> getVacancies()
    {
        return _vacancies;
    }

    public void addVacancy(String carType, String vacancyType, int totalVacancy,
                           int totalElectronicCarVacancy, String lastUpdate)
    {
        // Appends without checking for an existing record of the same car type.
        _vacancies.add(new Vacancy(ParkingArea.CAR_TYPES.valueOf(carType), vacancyType,
                totalVacancy, totalElectronicCarVacancy, lastUpdate));
    }

    /**
     * An inner class, not static, so each Vacancy also holds a reference to the ParkingArea that
     * created it.
     */
    public class Vacancy
    {
        public CAR_TYPES carType;
        public int totalVacancy;
        public int totalElectronicCarVacancy;
        public boolean vacancyAvailable = false;
        public Date lastUpdate;

        public Vacancy(CAR_TYPES carType, String vacancyType, int totalVacancy,
                       int totalElectronicCarVacancy, String lastUpdate)
        {
            this.carType = carType;
            this.totalVacancy = totalVacancy;
            this.totalElectronicCarVacancy = totalElectronicCarVacancy;
            this.lastUpdate = DateTime.toDate(lastUpdate);
            // Type A keeps the count and is available when the count is above zero. Type B is also
            // available above zero, but its count is replaced with -1, so only the flag carries
            // meaning. Any other type, including an empty one, leaves the flag false and the count
            // as given. For example, A with 5 gives true and 5, B with 5 gives true and -1, and B
            // with 0 gives false and 0.
            if (vacancyType.equals("A"))
            {
                if (totalVacancy > 0)
                {
                    vacancyAvailable = true;
                }
            }
            else if (vacancyType.equals("B"))
            {
                if (totalVacancy > 0)
                {
                    vacancyAvailable = true;
                    this.totalVacancy = -1;
                }
            }
        }
    }
}
