package com.melvarex.events;

/**
 * Évènement envoyé lorsque la liste des identifiants de contenus (rubriques, catégories) est chargée.
 */
public class ContentIdListLoadedEvent
{
}
