package com.melvarex.events;

/**
 * Évènement envoyé lorsque les données de l'accueil sont chargées.
 */
public class OverviewLoadedEvent
{
}
