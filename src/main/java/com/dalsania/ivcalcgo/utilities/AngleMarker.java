/*
 * Places markers on a semicircular cp multiplier dial. The constructor turns a pokemon level and a
 * trainer level into an angle of at most 180 degrees, scales the dial geometry to the screen and
 * computes a start point plus, unless the level is a limit, two points further along the arc.
 * createForLevels makes one marker for each trainer level from just below each pokemon level up to
 * 40.
 */
package com.dalsania.ivcalcgo.utilities;

import java.util.ArrayList;

/**Screen positions of a marker on the cp multiplier dial for a pokemon level
 * at a given trainer level.
 * <p/>
 * Create an instance for each angle that needs to be marked */
public class AngleMarker {

    public int level;
    public float pokemonLevel;
    /**
     * True when the trainer level is exactly 1.5 below the pokemon level, or the pokemon level is
     * 40; such markers get -1 for the next and far points.
     */
    public boolean isLimit;

    public int startX;
    public int startY;

    public int nextX;
    public int nextY;

    public int farX;
    public int farY;

    private final int dialRadius = 583; //px
    private final int dialHeight = 914; //px
    private final int dialWidth = 720; //px

    public double angle;

    public AngleMarker(float pokemonLevel, int level, double scale, int screenWidth, int screenHeight) {
        this.level = level;
        this.pokemonLevel = pokemonLevel;
        if(pokemonLevel - level == 1.5f || pokemonLevel == 40){
            isLimit = true;
        } else {
            isLimit = false;
        }

        // Index 2x-1 holds level x, so the divisor is the multiplier at trainer level plus 2. The
        // pokemon's multiplier, offset by 0.094, is taken as a fraction of it; a pokemon at that
        // level lands at 180, and higher levels are capped there.
        angle = Math.min(180 * ((Pokemon.getCpMultipliers()[((int) ((pokemonLevel * 2) - 1))] - 0.094) / (Pokemon.getCpMultipliers()[((level + 2) * 2) - 1] - 0.094)),180);
        double angleRad = Math.toRadians(angle);

        // Pixel constants scale with screenWidth/1440; for example, at width 1080 originX is
        // 720*1080/1440 = 540.
        double originX = (dialWidth*screenWidth)/1440.0;
        double originY = (dialHeight*scale*screenHeight)/2560f;

        double radius = (dialRadius*scale*screenWidth)/1440f;

        //screens wider than 16:9 get an adjusted radius
        double aspectRatio =  (double) screenHeight / screenWidth; //height to width

        double idealRatio = 1.77777778;

        // For example, 1080 by 1620 gives a ratio of 1.5, so the radius is scaled by 0.5625 /
        // (1080/1620) = 0.84375.
        if(aspectRatio < idealRatio){
            double radiusAdjuster = 0.5625/((double) screenWidth / screenHeight);
            radius = ((dialRadius*scale*screenWidth)/1440f) * radiusAdjuster;
        }

        // Because cos and sin are subtracted, angle 0 lies left of the origin and the arc rises
        // over the top to the right at 180.
        startX = (int) Math.round(originX - radius*Math.cos(angleRad))-1;
        startY = (int) Math.round(originY - radius*Math.sin(angleRad))-1;

        if(!isLimit){

            double angleRadNext = Math.toRadians(angle+1);

            nextX = (int) Math.round(originX - radius*Math.cos(angleRadNext))-1;
            nextY = (int) Math.round(originY - radius*Math.sin(angleRadNext))-1;

            double angleRadFar = Math.toRadians(angle+1.8);

            farX = (int) Math.round(originX - radius*Math.cos(angleRadFar))-1;
            farY = (int) Math.round(originY - radius*Math.sin(angleRadFar))-1;
        } else {
            //no further points for limit levels
            nextX = -1;
            nextY = -1;
            farX = -1;
            farY = -1;
        }
    }

    public static ArrayList<AngleMarker> createForLevels(ArrayList<Float> levels, double scale, int screenWidth, int screenHeight){
        ArrayList<AngleMarker> markers = new ArrayList<>();
        for(Float level: levels){
            // Math.round rounds halves up: pokemon level 10 starts at round(8.5) = 9, giving
            // markers for trainer levels 9 to 40.
            int startAt = Math.max(Math.round(level-1.5f),1);
            for(int i = startAt;i<=40;i++){
                markers.add(new AngleMarker(level, i, scale, screenWidth, screenHeight));
            }
        }
        
        return markers;
    }


}
