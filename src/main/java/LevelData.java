/**
 * The image groups. Each row is {frames | mode, imageStream, paletteStream, paletteIndex}: the low
 * 16 bits count the source frames in the image stream, the mode adds mirrored slots (65536 a
 * flipped twin of every frame, 131072 three flipped facing blocks, 262144 every frame flipped in
 * place). Group N reads image stream 200 + N and record N of palette stream 300; a group whose
 * image stream is -1 gets no slots. Groups 0, 1 and 2 start at slots 13, 39 and 84.
 */
public final class LevelData {
   /**
    * Row order is the group number: group N uses stream 200 + N and palette record N, so the
    * unused rows hold their places, and removing one would shift every later group. The low 16
    * bits count the frames and the high bits give the mode: 5 | 131072 is 131077, five frames plus
    * three flipped facing blocks. Slots follow each other, as group 0 at 13 with 26 frames puts
    * group 1 at 39, and 39 + 45 puts group 2 at 84.
    */
   public static int[][] imageGroups = {
      {26, 200, 300, 0}, // 0 floor tiles
      {45, 201, 300, 1}, // 1 right wall faces
      {53, 202, 300, 2}, // 2 left wall faces
      {5 | 131072, 203, 300, 3}, // 3 hero unarmed
      {1 | 65536, 204, 300, 4}, // 4 kinds 1 and 6
      {5 | 131072, 205, 300, 5}, // 5 hero armed
      {5 | 131072, 206, 300, 6}, // 6 kind 4
      {1 | 65536, 207, 300, 7}, // 7 fallen body
      {5 | 131072, 208, 300, 8}, // 8 kind 2
      {2, 209, 300, 9}, // 9 blink overlay
      {4, 210, 300, 10}, // 10 pickups
      {4, 211, 300, 11}, // 11 kind 10
      {2, 212, 300, 12}, // 12 stun gauge
      {5 | 131072, 213, 300, 13}, // 13 attack overlay
      {5 | 65536, 214, 300, 14}, // 14 kind 12
      {5 | 131072, 215, 300, 15}, // 15 kind 2 aiming
      {5 | 131072, 216, 300, 16}, // 16 kind 3
      {6, 217, 300, 17}, // 17 HUD icons
      {1 | 65536, 218, 300, 18}, // 18 kind 14
      {4, 219, 300, 19}, // 19 kind 9
      {4, 220, 300, 20}, // 20 kind 22
      {1 | 65536, 221, 300, 21}, // 21 kind 25
      {1, 222, 300, 22}, // 22 shadow
      {2, 223, 300, 23}, // 23 hit effect
      {3, 224, 300, 24}, // 24 meter marker
      {1 | 65536, 225, 300, 25}, // 25 kind 30
      {5 | 131072, 226, 300, 26}, // 26 kind 3 knocked back
      {0, -1, -1, 0}, // 27 unused
      {5 | 131072, 228, 300, 28}, // 28 kind 4 knocked back
      {2 | 65536, 229, 300, 29}, // 29 kind 31
      {1, 230, 300, 30}, // 30 kind 32
      {2 | 65536, 231, 300, 31}, // 31 kind 33
      {4, 232, 300, 32}, // 32 kind 29
      {1 | 65536, 233, 300, 33}, // 33 kind 15
      {2 | 65536, 234, 300, 34}, // 34 kind 16
      {0, -1, -1, 0}, // 35 unused
      {2, 236, 300, 36}, // 36 kind 18
      {6 | 65536, 237, 300, 37}, // 37 kind 34
      {4, 238, 300, 38}, // 38 kind 21
      {1 | 65536, 239, 300, 39}, // 39 kind 24
      {2 | 65536, 240, 300, 40}, // 40 kind 13
      {0, -1, -1, 0}, // 41 unused
      {6, 242, 300, 42}, // 42 explosion
      {0, -1, -1, 0}, // 43 unused
      {0, -1, -1, 0}, // 44 unused
      {2 | 65536, 245, 300, 45}, // 45 kind 5 throw
      {1, 246, 300, 46}, // 46 projectile
      {0, -1, -1, 0}, // 47 unused
      {4, 248, 300, 48}, // 48 kind 3 dead
      {4, 249, 300, 49}, // 49 kind 4 dead
      {4, 250, 300, 50}, // 50 kind 2 dead
      {1, 251, 300, 51}, // 51 planted bomb
      {5, 252, 300, 52}, // 52 portraits
      {5 | 131072, 253, 300, 53}, // 53 kind 5
      {5 | 131072, 254, 300, 54}, // 54 kind 7 unarmed
      {5 | 131072, 255, 300, 55}, // 55 kinds 7 and 8
      {4, 256, 300, 56}, // 56 kind 5 dead
      {5 | 131072, 257, 300, 57}  // 57 kind 5 knocked back
   };
}
