/*
 * Parses a geo-IP JSON reply into an immutable country, region and city triple behind
 * MRGSGeoIpInfo, and can copy itself so each hand-out gets its own instance.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.utils.MRGSJson;

import org.json.JSONObject;

final class GeoIpInfo implements MRGSGeoIpInfo {

    private final String country;
    private final String region;
    private final String city;


    GeoIpInfo(String content) {
        try {
            // Any parse failure, such as non-JSON text, leaves through sneakyThrow as the original
            // exception with no checked clause, so the final fields are never assigned on that
            // path.
            JSONObject geo = new JSONObject(content);

            // Missing keys take MRGSJson.optString's fallback instead of failing the parse.
            country = MRGSJson.optString(geo, "country");
            region = MRGSJson.optString(geo, "region");
            city = MRGSJson.optString(geo, "city");

        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    GeoIpInfo(GeoIpInfo copyFrom) {
        country = copyFrom.country;
        region = copyFrom.region;
        city = copyFrom.city;
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public String getCity() {
        return city;
    }

    /**
     * Gives callers a separate instance that shares no reference with the cached one.
     */
    MRGSGeoIpInfo copy() {
        return new GeoIpInfo(this);
    }

    @Override
    public String toString() {
        return "MRGSGeoIpInfo{" +
                "country='" + country + '\'' +
                ", region='" + region + '\'' +
                ", city='" + city + '\'' +
                '}';
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
