<?xml version="1.0" encoding="UTF-8"?>
<!-- Tile ids are the game's item keys: 1 a moveable audio cube, 2 a fixed one, 11 the player -->
<tileset name="items" tilewidth="64" tileheight="64" tilecount="12" columns="0">
 <tile id="0"/> <tile id="1"/> <tile id="2"/> <tile id="3"/> <tile id="4"/> <tile id="5"/> <tile id="6"/> <tile id="7"/> <tile id="8"/> <tile id="9"/> <tile id="10"/> <tile id="11"/>
</tileset>
