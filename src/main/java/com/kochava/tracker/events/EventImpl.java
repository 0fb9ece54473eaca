/*
 * Builds one event as two JSON maps guarded by this object's lock: customData collects named and
 * custom fields, receiptData holds an optional purchase receipt. Instances come only from create
 * or createWithType, which fix the event name. Each field setter such as setPrice delegates to a
 * setCustom*Value method with a fixed key, and those methods validate key and value through
 * ValidationUtil and write only when both pass. getData() assembles the name and the non-empty
 * maps into a new JSON object, and send() passes this event to Events for dispatch.
 */
package com.kochava.tracker.events;

import annotations.Contract;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.AnyThread;

import com.kochava.core.log.internal.DiagnosticLogger;
import com.kochava.tracker.ValidationUtil;

import java.util.Date;
import java.util.Map;

import json.JsonMap;
import json.JsonObjectWrapper;

import logging.LogUtil;

import org.json.JSONObject;

import util.JsonConverter;
import util.TextUtil;
import util.TimeUtil;

/**
 * Every public method that touches customData or receiptData is synchronized on the instance, and
 * the private helpers are reached only from those methods, so concurrent setters and getData() do
 * not interleave on the maps.
 */
@AnyThread
public final class EventImpl
        implements Event
{
    // Logger
    private static final DiagnosticLogger logger = LogUtil.getInstance().buildClassLogger( "Events", "Event" );
    /**
     * Fields emitted as event_data; keys are validated strings, and values are strings, doubles,
     * booleans or nested maps depending on the setter, plus whatever merged entries carry.
     */
    private final JsonMap customData = JsonObjectWrapper.create();
    /**
     * Receipt fields purchaseData and dataSignature, written only by setGooglePlayReceipt and
     * emitted separately under receipt.
     */
    private final JsonMap receiptData = JsonObjectWrapper.create();
    // Data
    private final String eventName;

    /**
     * Private so instances come only from create and createWithType; the name is final, so no
     * setter, setName included, can change it.
     */
    private EventImpl( @NonNull final String eventName )
    {
        this.eventName = eventName;
    }

    /**
     * Adds a custom data payload.
     *
     * @param key   The key for the payload data.
     * @param value The value for the payload data.
     *
     * @return This object.
     */
    private Event putPayload( @NonNull final String key, @NonNull final JsonMap value )
    {
        // Validates the key with the same arguments the custom setters use for their keys; a null
        // result means the key was rejected.
        final String _key =
                ValidationUtil.validateString( key, 256, false, logger, "setCustomDictionary", "name" );

        // A rejected map comes back null, which leaves customData untouched while the method still
        // returns this.
        final JsonMap _value =
                ValidationUtil.validateJsonMap( value, -1, false, 256, logger, "setCustomDictionary", "value" );

        if ( _key != null && _value != null ) {
            // Nests the whole map under one key: putPayloadMap with {sku=x1} gives event_data a
            // payload entry holding sku, not a top-level sku.
            customData.putObject( _key, _value );
        }

        return this;
    }

    /**
     * Merges the given map into the custom data.
     *
     * @param map The map to be added.
     *
     * @return This object.
     */
    private Event mergeCustomData( @NonNull final JsonMap map )
    {
        // Uses the same validation arguments as putPayload; if the map is rejected the merge is
        // skipped and this is returned.
        final JsonMap _value =
                ValidationUtil.validateJsonMap( map, -1, false, 256, logger, "mergeCustomDictionary", "value" );

        if ( _value == null ) {
            return this;
        }

        // Copies each entry to the top level of customData, so a merged key such as price lands on
        // the same key that setPrice writes.
        customData.putAll( _value );

        return this;
    }

    /**
     * Creates an {@link Event} with the given event name. An invalid or empty name results in an
     * empty event name.
     *
     * @param eventName The String used as the event name.
     *
     * @return The new {@link Event}.
     */
    @NonNull
    @Contract( "_ -> new" )
    public static Event create( @NonNull final String eventName )
    {
        // A name that fails validation comes back null and, like an empty name, becomes the empty
        // string, so create never passes null to the constructor.
        final String _eventName = ValidationUtil.validateString( eventName, 256, false, logger, "buildWithEventName", "eventName" );
        return new EventImpl( TextUtil.isNullOrEmpty( _eventName ) ? "" : _eventName );
    }

    /**
     * Creates an {@link Event} using {@link EventType2#getName()}. A null type results in an
     * empty event name.
     *
     * @param eventType The {@link EventType2} used to get the event name.
     *
     * @return The new {@link Event}.
     */
    @NonNull
    @Contract( "_ -> new" )
    public static Event createWithType( @NonNull final EventType2 eventType )
    {
        // Guards against null despite the annotation: it logs the bad parameter and still returns
        // an event with an empty name rather than throwing.
        if ( eventType == null ) {
            LogUtil.logInvalidParameter( logger, "buildWithEventType", "eventType", null );
            return new EventImpl( "" );
        }
        // The type's name is used without passing through validateString, unlike the name given to
        // create.
        return new EventImpl( eventType.getName() );
    }

    /**
     * Gets the event name.
     *
     * @return the event name.
     */
    @Override
    @NonNull @Contract( pure = true )
    public String getName()
    {
        // Not synchronized because eventName is final and assigned once in the constructor.
        return eventName;
    }

    /**
     * Synchronized so both maps are read in one consistent state while setters may be running on
     * other threads.
     */
    @Override @NonNull @Contract( pure = true ) public synchronized JSONObject getData()
    {
        final JsonMap output = JsonObjectWrapper.create();
        output.putString( "event_name", eventName ); // Never 'null'

        // Empty maps are left out: an event with only a name yields just event_name, and one that
        // also had setPrice(9.99) gets event_data holding price 9.99 as well.
        if ( customData.length() > 0 ) {
            output.putObject( "event_data", customData.copy() );
        }

        if ( receiptData.length() > 0 ) {
            // The receipt key appears only after a successful setGooglePlayReceipt, since that is
            // the only method that writes receiptData.
            output.putObject( "receipt", receiptData.copy() );
        }
        return output.getJson();
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setAdType( @NonNull final String adType )
    {
        // Named setters like this one only choose the key; validation and storage happen in
        // setCustomStringValue, and calling that synchronized method from here re-enters the same
        // lock.
        return setCustomStringValue( "ad_type", adType );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setSource( @NonNull final String source )
    {
        return setCustomStringValue( "source", source );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setQuantity( final double quantity )
    {
        // Routed through setCustomNumberValue, so quantity is stored as a double value, not as
        // text.
        return setCustomNumberValue( "quantity", quantity );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setCompleted( final boolean completed )
    {
        // Stored as a JSON boolean through setCustomBoolValue, not as a string.
        return setCustomBoolValue( "completed", completed );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setAdNetworkName( @NonNull final String adNetworkName )
    {
        return setCustomStringValue( "ad_network_name", adNetworkName );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setAdGroupName( @NonNull final String adGroupName )
    {
        return setCustomStringValue( "ad_group_name", adGroupName );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setDate( @NonNull final Date date )
    {
        // Stores the date as text produced by TimeUtil.formatDate, under the same key date that
        // setDateString writes directly.
        return setCustomDateValue( "date", date );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event mergeCustomMap( @NonNull final Map<String, Object> map )
    {
        // Converts the map with JsonConverter, then merges its entries at the top level of the
        // custom data.
        return mergeCustomData( JsonConverter.toJsonMap( map, true ) );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setOrigin( @NonNull final String origin )
    {
        return setCustomStringValue( "origin", origin );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setItemAddedFrom( @NonNull final String itemAddedFrom )
    {
        return setCustomStringValue( "item_added_from", itemAddedFrom );
    }

    @NonNull
    @Contract( "_, _ -> this" )
    @Override public synchronized Event setCustomNumberValue( @NonNull String key, double value )
    {
        // Keys here get the same validateString arguments as in every custom setter, while values
        // go through a type-specific validator.
        final String _key =
                ValidationUtil.validateString( key, 256, false, logger, "setCustomNumberValue", "name" );

        // If validateDouble rejects the value it returns null, and nothing is written even though
        // the key passed.
        final Double _value =
                ValidationUtil.validateDouble( value, false, logger, "setCustomNumberValue", "value" );

        if ( _key != null && _value != null ) {
            customData.putDouble( _key, _value );
        }

        return this;
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setDestination( @NonNull final String destination )
    {
        return setCustomStringValue( "destination", destination );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setContentType( @NonNull final String contentType )
    {
        return setCustomStringValue( "content_type", contentType );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setSearchTerm( @NonNull final String searchTerm )
    {
        return setCustomStringValue( "search_term", searchTerm );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setCurrency( @NonNull final String currency )
    {
        return setCustomStringValue( "currency", currency );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setAdGroupId( @NonNull final String adGroupId )
    {
        return setCustomStringValue( "ad_group_id", adGroupId );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setDescription( @NonNull final String description )
    {
        return setCustomStringValue( "description", description );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setUriString( @NonNull final String uri ) {
        // Writes the raw string under uri, the same key that setUri fills from a Uri object.
        return setCustomStringValue( "uri", uri );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setDuration( final double duration )
    {
        return setCustomNumberValue( "duration", duration );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setUri( @NonNull final Uri uri )
    {
        // Delegates to setCustomUriValue, which stores the Uri's toString() form, so setUri and
        // setUriString both leave a string under uri.
        return setCustomUriValue( "uri", uri );
    }

    @NonNull
    @Contract( "_, _ -> this" )
    @Override public synchronized Event setCustomBoolValue( @NonNull String key, boolean value )
    {
        final String _key =
                ValidationUtil.validateString( key, 256, false, logger, "setCustomBoolValue", "name" );

        // The value is boxed so validateBoolean can signal rejection with null; both key and value
        // must pass before anything is stored.
        final Boolean _value =
                ValidationUtil.validateBoolean( value, false, logger, "setCustomBoolValue", "value" );

        if ( _key != null && _value != null ) {
            customData.putBoolean( _key, _value );
        }

        return this;
    }

    @NonNull
    @Contract( "_, _ -> this" )
    @Override public synchronized Event setCustomStringValue( @NonNull String key,
            @NonNull String value )
    {
        final String _key =
                ValidationUtil.validateString( key, 256, false, logger, "setCustomStringValue", "name" );

        // String values are validated with -1 where keys use 256.
        final String _value =
                ValidationUtil.validateString( value, -1, false, logger, "setCustomStringValue", "value" );

        if ( _key != null && _value != null ) {
            customData.putString( _key, _value );
        }

        return this;
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setSpatialY( double spatial_y )
    {
        return setCustomNumberValue( "spatial_y", spatial_y );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setPrice( double price )
    {
        return setCustomNumberValue( "price", price );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setSpatialX( double spatial_x )
    {
        return setCustomNumberValue( "spatial_x", spatial_x );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setStartDate( @NonNull final Date date )
    {
        // start_date is shared with setStartDateString; this variant formats the Date through
        // setCustomDateValue.
        return setCustomDateValue( "start_date", date );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setScore( @NonNull final String score )
    {
        return setCustomStringValue( "score", score );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setCheckoutAsGuest( @NonNull final String checkoutAsGuest )
    {
        return setCustomStringValue( "checkout_as_guest", checkoutAsGuest );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setRegistrationMethod(
            @NonNull final String registrationMethod )
    {
        return setCustomStringValue( "registration_method", registrationMethod );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setRatingValue( double rating_value )
    {
        return setCustomNumberValue( "rating_value", rating_value );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setOrderId( @NonNull final String orderId )
    {
        return setCustomStringValue( "order_id", orderId );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setEndDateString( @NonNull final String endDate )
    {
        // Writes the caller's string unchanged to end_date, skipping the date formatting that
        // setEndDate applies to the same key.
        return setCustomStringValue( "end_date", endDate );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setValidated( @NonNull final String validated )
    {
        return setCustomStringValue( "validated", validated );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setEndDate( @NonNull final Date date )
    {
        return setCustomDateValue( "end_date", date );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setSpatialZ( double spatial_z )
    {
        return setCustomNumberValue( "spatial_z", spatial_z );
    }

    @NonNull
    @Contract( "_, _ -> this" )
    @Override
    public synchronized Event setGooglePlayReceipt( @NonNull final String receiptJson,
            @NonNull final String receiptSignature )
    {
        // Each receipt part is validated on its own, and both must pass before either is stored,
        // so receiptData is written as a pair or not at all.
        final String _receiptJson =
                ValidationUtil.validateString( receiptJson, -1, false, logger, "setGooglePlayReceipt", "receiptJson" );

        final String _receiptSignature =
                ValidationUtil.validateString( receiptSignature, -1, false, logger, "setGooglePlayReceipt", "receiptSignature" );

        if ( _receiptJson != null && _receiptSignature != null ) {

            // These two keys are what getData() nests under receipt.
            receiptData.putString("purchaseData", _receiptJson);
            receiptData.putString("dataSignature", _receiptSignature);
        }

        return this;
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event mergeCustomBundle( @NonNull final Bundle bundle )
    {
        // Bundle entries are converted and merged at the top level, the same path mergeCustomMap
        // and mergeCustomJson take.
        return mergeCustomData( JsonConverter.toJsonMap( bundle, true ) );
    }

    @NonNull
    @Contract( "_, _ -> this" )
    @Override public synchronized Event setCustomUriValue( @NonNull String key, @NonNull Uri value )
    {
        final String _key =
                ValidationUtil.validateString( key, 256, false, logger, "setCustomUriValue", "name" );

        final Uri _value =
                ValidationUtil.validateUri( value, false, logger, "setCustomUriValue", "value" );

        if ( _key != null && _value != null ) {
            // The Uri is stored as its string form, so the JSON holds text rather than an object.
            customData.putString( _key, _value.toString() );
        }

        return this;
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event mergeCustomJson( @NonNull final JSONObject jsonObject )
    {
        return mergeCustomData( JsonConverter.toJsonMap( jsonObject, true ) );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setUserId( @NonNull final String user_id )
    {
        return setCustomStringValue( "user_id", user_id );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event putPayloadBundle( @NonNull final Bundle bundle )
    {
        // All three putPayload variants write the key payload, so a later call targets the same
        // entry as an earlier one.
        return putPayload( "payload", JsonConverter.toJsonMap( bundle, true ) );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setSuccess( @NonNull final String success )
    {
        return setCustomStringValue( "success", success );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setAdCampaignId( @NonNull final String adCampaignId )
    {
        return setCustomStringValue( "ad_campaign_id", adCampaignId );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setAdCampaignName( @NonNull final String adCampaignName )
    {
        return setCustomStringValue( "ad_campaign_name", adCampaignName );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setAdSize( @NonNull final String adSize )
    {
        return setCustomStringValue( "ad_size", adSize );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setMaxRatingValue( double max_rating_value )
    {
        return setCustomNumberValue( "max_rating_value", max_rating_value );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setLevel( @NonNull final String level )
    {
        return setCustomStringValue( "level", level );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setStartDateString( @NonNull final String startDate )
    {
        return setCustomStringValue( "start_date", startDate );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setContentId( @NonNull final String contentId )
    {
        return setCustomStringValue( "content_id", contentId );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setUserName( @NonNull final String userName )
    {
        return setCustomStringValue( "user_name", userName );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event putPayloadJson( @NonNull final JSONObject jsonObject )
    {
        return putPayload( "payload", JsonConverter.toJsonMap( jsonObject, true ) );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event putPayloadMap( @NonNull final Map<String, Object> map )
    {
        return putPayload( "payload", JsonConverter.toJsonMap( map, true ) );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setDateString( @NonNull final String date )
    {
        return setCustomStringValue( "date", date );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setPlacement( @NonNull final String placement )
    {
        return setCustomStringValue( "placement", placement );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setReferralFrom( @NonNull final String referralFrom )
    {
        return setCustomStringValue( "referral_from", referralFrom );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setName( @NonNull final String name )
    {
        // Writes a custom field called name; the event's own name stays as the factory set it, and
        // getData() reports that separately as event_name.
        return setCustomStringValue( "name", name );
    }

    @NonNull
    @Contract( "_, _ -> this" )
    @Override public synchronized Event setCustomDateValue( @NonNull String key,
            @NonNull Date value )
    {
        final String _key =
                ValidationUtil.validateString( key, 256, false, logger, "setCustomDateValue", "name" );

        final Date _value =
                ValidationUtil.validateDate( value, false, logger, "setCustomDateValue", "value" );

        if ( _key != null && _value != null ) {
            // Dates are kept as strings formatted by TimeUtil.formatDate, so the key holds text
            // rather than a number.
            customData.putString( _key, TimeUtil.formatDate( _value ) );
        }

        return this;
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setAdMediationName( @NonNull final String adMediationName )
    {
        return setCustomStringValue( "ad_mediation_name", adMediationName );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setReceiptId( @NonNull final String receiptId )
    {
        return setCustomStringValue( "receipt_id", receiptId );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setAction( @NonNull final String action )
    {
        return setCustomStringValue( "action", action );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override public synchronized Event setResults( @NonNull final String results )
    {
        return setCustomStringValue( "results", results );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override
    public synchronized Event setBackground( final boolean background )
    {
        // Stored as a boolean under background through setCustomBoolValue.
        return setCustomBoolValue( "background", background );
    }

    @NonNull
    @Contract( "_ -> this" )
    @Override
    public synchronized Event setDeviceType( @NonNull final String deviceType )
    {
        // Like the other field setters, it writes device_type through setCustomStringValue.
        return setCustomStringValue( "device_type", deviceType );
    }

    /**
     * Send the event
     */
    @Override public void send()
    {
        // Not synchronized: it hands this object to Events.getInstance().sendEvent, so setters
        // called afterwards still change this same instance.
        Events.getInstance().sendEvent( this );
    }
}
