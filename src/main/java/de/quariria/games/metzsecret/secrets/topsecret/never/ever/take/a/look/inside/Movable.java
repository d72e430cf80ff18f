/*
 * Motion for an Entity: move advances it by s seconds, while start and stop switch the motion on
 * and off.
 */
package de.quariria.games.metzsecret.secrets.topsecret.never.ever.take.a.look.inside;

public interface Movable
{
    void move(float s);
    void start();
    void stop();
}
