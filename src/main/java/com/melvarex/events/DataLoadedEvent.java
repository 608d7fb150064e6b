package com.melvarex.events;

/**
 * Évènement envoyé lorsque de nouveaux contenus ont été chargés.
 */
public class DataLoadedEvent
{
}
