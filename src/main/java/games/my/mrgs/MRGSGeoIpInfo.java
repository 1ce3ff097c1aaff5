package games.my.mrgs;

/**
 * Where the device's address is, as the GeoIP server tells it.
 */
public interface MRGSGeoIpInfo {
    String getCountry();

    String getRegion();

    String getCity();
}
