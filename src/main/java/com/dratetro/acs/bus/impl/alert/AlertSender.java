/*
 * Turns an Alert into a channel message and posts it through one of two kinds of bus client,
 * chosen by which create factory is called. sendAlert fills the message with the level name and
 * the alert's title, text and type. It then hands the post to the subclass's postToChannel.
 * Failures are logged, not thrown: sendAlert catches a BusAccessException raised while posting,
 * and errors reported later arrive through VoidAsyncCallback.onError.
 */
package com.dratetro.acs.bus.impl.alert;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.BusAccessClient;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.CallbackError;
import com.dratetro.acs.bus.access.AccessObject;
import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.channel.MutableChannelMessage;
import com.dratetro.acs.bus.core.Zone;
import com.dratetro.acs.bus.impl.MessageBrokerClient;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AlertSender
{
    private static final Logger LOG = LoggerFactory.getLogger( AlertSender.class );

    /**
     * Create an AlertSender given an AccessObject message broker client.
     *
     * @param access The AccessObject message broker client.
     * @return The AlertSender.
     */
    public static AlertSender create( final MessageBrokerClient<AccessObject> access )
    {
        return new AlertSender()
        {
            @Override
            void postToChannel( @Nonnull ChannelMessage message ) throws BusAccessException
            {
                    // Posts with Zone.LOCAL, which the BusAccessClient path does not pass.
                    access.postToChannel( message, Zone.LOCAL,
                            new VoidAsyncCallback() );
            }
        };
    }

    /**
     * Create an AlertSender given a BusAccessClient message broker client.
     *
     * @param access The BusAccessClient message broker client.
     * @return The AlertSender.
     */
    public static AlertSender create( final BusAccessClient access )
    {
        return new AlertSender()
        {
            @Override
            void postToChannel( @Nonnull ChannelMessage message ) throws BusAccessException
            {
                access.postToChannel( message, new VoidAsyncCallback() );
            }
        };
    }

    public void sendAlert( final @Nonnull Level level, final @Nonnull Alert alert )
    {
        // The second argument is the level's enum name, such as "warning", because Level does not
        // override toString.
        MutableChannelMessage message = new MutableChannelMessage( "avid.acs.alert.event", level.toString() );

        message.data().put( "title", alert.getTitle() );
        // A null text from any Alert implementation is sent as an empty string, while title and
        // type are put as returned.
        message.data().put( "text", alert.getText() == null ? "" : alert.getText() );
        message.data().put( "type", alert.getType() );

        try
        {
            postToChannel( message );
        }
        catch( BusAccessException e )
        {
            // Only the exception message is logged, with no stack trace, and the caller is not
            // told that the alert failed.
            LOG.error( "Sending alert failed: {}", e.getMessage() );
        }
    }

    abstract void postToChannel( @Nonnull ChannelMessage message ) throws BusAccessException;

    /**
     * Callback shared by both factories: it ignores success and logs asynchronous failures with
     * the same text as synchronous ones.
     */
    private static class VoidAsyncCallback implements AsyncCallback<Void>
    {
        @Override
        public void onSuccess( Void aVoid )
        {
            // Ignore
        }

        @Override
        public void onError( CallbackError callbackError )
        {
            LOG.error( "Sending alert failed: {}", callbackError.getMessage() );
        }
    }
}
