/*
 * Declares the fluent builder contract for an analytics event: a read-only name, many typed
 * setters that each return the event for chaining, merge and payload methods for bulk custom data,
 * send() to dispatch it and getData() to read it back as JSON. In EventImpl each field setter
 * forwards to one of the setCustom*Value methods with a fixed snake_case key, so callers may mix
 * named and custom setters on one event. Set fields first and then call send(); getData() reflects
 * whatever has been set when it is called.
 */
package com.kochava.tracker.events;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.AnyThread;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * Represents an event that can be sent via {@link EventTracker#sendEvent(Event)}.
 */
@SuppressWarnings( "unused" )
@AnyThread
public interface Event
{

    /**
     * Gets the event name.
     *
     * @return The event name.
     */
    @NonNull String getName();
    /**
     * EventImpl stores this as a string under the key ad_type in the custom data and returns the
     * same event, so calls can be chained.
     */
    @NonNull Event setAdType( @NonNull String ad_type );
    @NonNull Event setSource( @NonNull String source );
    /**
     * EventImpl routes number setters through setCustomNumberValue, so the value must pass its
     * double validation or nothing is written.
     */
    @NonNull Event setQuantity( double quantity );
    @NonNull Event setCompleted( boolean completed );
    @NonNull Event setAdNetworkName( @NonNull String ad_network_name );
    @NonNull Event setAdGroupName( @NonNull String ad_group_name );
    /**
     * setDate and setDateString both write the key date in EventImpl: the first stores a formatted
     * Date string, the second the caller's raw string.
     */
    @NonNull Event setDate( @NonNull Date date );
    @NonNull Event setOrigin( @NonNull String origin );
    /**
     * The three merge methods add each entry at the top level of the custom data, while the
     * putPayload methods nest the whole map under the single key payload.
     */
    @NonNull Event mergeCustomJson( @NonNull JSONObject jsonObject );
    @NonNull Event mergeCustomBundle( @NonNull Bundle bundle );
    @NonNull Event mergeCustomMap( @NonNull Map<String, Object> map );
    @SuppressWarnings( "unused" )
    @NonNull Event setItemAddedFrom( @NonNull String item_added_from );
    /**
     * The custom setters underlie all the named setters; EventImpl validates both key and value
     * and writes nothing if either is rejected.
     */
    @NonNull Event setCustomNumberValue( @NonNull String key, double value );
    @NonNull Event setDestination( @NonNull String destination );
    @NonNull Event setContentType( @NonNull String content_type );
    @NonNull Event setSearchTerm( @NonNull String search_term );
    @NonNull Event setCurrency( @NonNull String currency );
    @NonNull Event setAdGroupId( @NonNull String ad_group_id );
    @SuppressWarnings( "unused" )
    @NonNull Event setDescription( @NonNull String description );
    /**
     * setUriString and setUri both write the key uri; setUri stores the Uri's string form.
     */
    @NonNull Event setUriString( @NonNull String uri );
    @NonNull Event setDuration( double duration );
    @NonNull Event setUri( @NonNull Uri uri );
    @NonNull Event setCustomBoolValue( @NonNull String key, boolean value );
    @NonNull Event setCustomStringValue( @NonNull String key, @NonNull String value );
    @NonNull Event setSpatialY( double spatial_y );
    @NonNull Event setPrice( double price );
    @SuppressWarnings( "unused" )
    @NonNull Event setSpatialX( double spatial_x );
    /**
     * setStartDate and setStartDateString share the key start_date, just as setEndDate and
     * setEndDateString share end_date.
     */
    @NonNull Event setStartDate( @NonNull Date date );
    @NonNull Event setScore( @NonNull String score );
    @NonNull Event setCheckoutAsGuest( @NonNull String checkout_as_guest );
    @NonNull Event setRegistrationMethod( @NonNull String registration_method );
    @NonNull Event setRatingValue( double rating_value );
    @NonNull Event setOrderId( @NonNull String order_id );
    @SuppressWarnings( "unused" )
    @NonNull Event setEndDateString( @NonNull String end_date );
    @SuppressWarnings( "unused" )
    @NonNull Event setValidated( @NonNull String validated );
    @NonNull Event setEndDate( @NonNull Date date );
    @SuppressWarnings( "unused" )
    @NonNull Event setSpatialZ( double spatial_z );
    @SuppressWarnings( "unused" )
    @NonNull Event setGooglePlayReceipt( @NonNull String receiptJson,
            @NonNull String receiptSignature );
    @SuppressWarnings( "unused" )
    @NonNull Event setCustomUriValue( @NonNull String key, @NonNull Uri value );
    @NonNull Event setUserId( @NonNull String user_id );
    @SuppressWarnings( "unused" )
    @NonNull Event putPayloadBundle( @NonNull Bundle bundle );
    @NonNull Event setSuccess( @NonNull final String success );
    @NonNull Event setAdCampaignId( @NonNull String ad_campaign_id );
    @NonNull Event setAdCampaignName( @NonNull String ad_campaign_name );
    @NonNull Event setAdSize( @NonNull String ad_size );
    @NonNull Event setMaxRatingValue( double max_rating_value );
    @NonNull Event setLevel( @NonNull String level );
    @NonNull Event setStartDateString( @NonNull String start_date );
    @NonNull Event setContentId( @NonNull String content_id );
    @NonNull Event setUserName( @NonNull String user_name );
    @SuppressWarnings( "unused" )
    @NonNull Event putPayloadJson( @NonNull JSONObject jsonObject );
    @SuppressWarnings( "unused" )
    @NonNull Event putPayloadMap( @NonNull Map<String, Object> map );
    @SuppressWarnings( "unused" )
    @NonNull Event setDateString( @NonNull String date );
    @SuppressWarnings( "unused" )
    @NonNull Event setPlacement( @NonNull String placement );
    @SuppressWarnings( "unused" )
    @NonNull Event setReferralFrom( @NonNull String referral_from );
    @SuppressWarnings( "unused" )
    @NonNull Event setName( @NonNull String name );
    @NonNull Event setCustomDateValue( @NonNull String key, @NonNull Date value );
    @NonNull Event setAdMediationName( @NonNull String ad_mediation_name );
    @NonNull Event setReceiptId( @NonNull String receiptId );
    @NonNull Event setAction( @NonNull String action );
    @NonNull Event setResults( @NonNull String results );
    @NonNull Event setBackground( boolean background );
    @NonNull Event setDeviceType( @NonNull String deviceType);

    /**
     * Sends the {@link Event} to {@link EventTracker#sendEvent(Event)} on
     * the event tracker instance.
     */
    void send();

    /**
     * Gets the package as a JSON object.
     *
     * @return The package as a JSON object.
     */
    @NonNull JSONObject getData();
}
