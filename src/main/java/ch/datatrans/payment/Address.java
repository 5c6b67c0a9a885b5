/*
 * Holds the six parts of an address and writes them into a request map under prefixed keys.
 */
package ch.datatrans.payment;

import app.net.secure.Checks;

import java.util.Map;

/**
 * A postal address.
 */
public class Address {
    private String firstName;
    private String lastName;
    private String street;
    private String zipCode;
    private String city;
    private String country;

    /**
     * Constructor.
     *
     * @param firstName The first name.
     * @param lastName  The last name.
     * @param street    The street and house number.
     * @param zipCode   The zip code.
     * @param city      The city.
     * @param country   The country code.
     */
    public Address(String firstName, String lastName, String street, String zipCode, String city, String country) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.street = street;
        this.zipCode = zipCode;
        this.city = city;
        this.country = country;
    }

    /**
     * Adds this address to a map, each key behind the given prefix.
     */
    void addToMap(Map<String, String> map, String prefix) {
        // Each key is the prefix followed by the field's name, so the prefix "billing" gives
        // "billingFirstName", "billingCity" and so on. Checks.putIfNotNull decides for each field
        // whether it goes into the map.
        Checks.putIfNotNull(prefix + "FirstName", firstName, map);
        Checks.putIfNotNull(prefix + "LastName", lastName, map);
        Checks.putIfNotNull(prefix + "Street", street, map);
        Checks.putIfNotNull(prefix + "ZipCode", zipCode, map);
        Checks.putIfNotNull(prefix + "City", city, map);
        Checks.putIfNotNull(prefix + "Country", country, map);
    }
}
