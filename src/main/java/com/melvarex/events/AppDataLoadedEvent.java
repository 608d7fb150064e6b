package com.melvarex.events;

/**
 * Évènement envoyé lorsque les paramètres de l'application sont chargés.
 */
public class AppDataLoadedEvent
{
}
