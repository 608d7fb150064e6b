package com.melvarex.events;

/**
 * Évènement envoyé lorsque les notifications push ont été activées.
 */
public class PushActivationEvent
{
}
