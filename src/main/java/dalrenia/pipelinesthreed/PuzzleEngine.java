/*
 * Generates and plays a pipe-connecting puzzle on the six faces of an N-cube, laid out as a
 * cross-shaped net in a 3N by 4N grid whose cells outside the cross are blocked. makePath fills
 * the playable cells with random self-avoiding paths kept in order. setAllPipes writes those paths
 * into pipes, and prepare then strips every cell but the endpoints and gathers those into
 * start_points. The player's paths live in user: Add grows them, setUserPipes re-encodes them into
 * pipes, and CheckRemove cuts them back, all through the shared pipes and user_used arrays.
 * getNeighbours defines adjacency for both phases, including the wraps across face seams.
 */
package dalrenia.pipelinesthreed;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Random;

public class PuzzleEngine {
    /**
     * Marks a cell with no pipe during play; 45 % 10 is 5, the same last digit as an unplaced
     * endpoint, so setStartPoints has to exclude it explicitly.
     */
    public static final int NON_PIPE = 45;
    /**
     * Value of used for cells outside the cross; getRanStartLowest skips them because it only
     * takes cells whose value is 0.
     */
    private static final int BLOCKED = -1;
    /**
     * Spread of path lengths in setMaxRan, as a fraction of N.
     */
    private float DEV_FAC = 0.33f;
    /**
     * Length at which iteratePath stops choosing free moves; setMaxRan recomputes it before each
     * path.
     */
    private int MAX = 8;
    /**
     * Neighbour index taken by the previous step of the current path; -1 before the first step, so
     * getRan picks uniformly.
     */
    int pos_next;
    /**
     * getRan uses this as the probability of keeping the previous neighbour index.
     */
    private float corner_chance;
    /**
     * Generated solution, one cell list per pipeline; the list index is the colour used in pipes,
     * start_points and user.
     */
    ArrayList<ArrayList<Point>> order = new ArrayList<>();
    /**
     * Cells of the path being built; it is cleared before each path, so makePath copies it into a
     * new list before keeping it.
     */
    ArrayList<Point> currentPath = new ArrayList<>();
    /**
     * pipes holds colour*100 + direction*10 + kind, where kind 1 is an endpoint, 2 a straight, 3 a
     * turn, 4 the open end of a player path and 5 an endpoint not yet reached; used holds -1 when
     * blocked, 0 when free, else the path ID (order index + 1); next starts at 4 and drops once
     * per claimed neighbour.
     */
    public int[][] pipes,used,next;
    /**
     * Endpoint cells per colour, in x-then-y scan order; Add and setUserPipes read entries 0 and 1
     * only.
     */
    ArrayList<ArrayList<Point>> start_points = new ArrayList<>();
    /**
     * Player paths per colour, each beginning at an endpoint and kept in the order Add accepted
     * the cells.
     */
    ArrayList<ArrayList<Point>> user = new ArrayList<>();
    Random ran = new Random();
    final int N;
    private int MEAN;
    final int MW, MH;
    /**
     * True for blocked cells and for cells on a player path, so Add refuses both.
     */
    public boolean[][] user_used;
    public int used_count;
    private int LEVEL;

    public PuzzleEngine(int size, int level){

        N = size;
        // Default centre of the path length; setMean overrides it.
        MEAN = N*2;
        MW = 3*N;
        MH = 4*N;
        LEVEL = level;
        // Only levels 0 to 2 set corner_chance; any other level leaves it at 0, so getRan never
        // keeps the same index.
        setLevel(level);
        reset();
    }
    public void setDevFac(float fac){
        DEV_FAC = fac;
    }
    public void setMean(int m){
        MEAN = m;
    }
    public void setCornerChance(float p){
        corner_chance = p;
    }
    /**
     * Stores the given list itself; pipes stays unchanged until setAllPipes runs.
     */
    public void loadLevel(ArrayList<ArrayList<Point>> list){
        order = list;
    }

    public void setLevel(int level){
        // Changes only corner_chance; the LEVEL that setMaxRan adds remains the constructor's
        // value.
        switch (level){
            case 0: corner_chance = 0.8f; break;
            case 1: corner_chance = 0.75f; break;
            case 2: corner_chance = 0.6f; break;
        }
    }

    /**
     * Example: N=5 and DEV_FAC 0.33 give dev 1.65, lowest 8 and highest 11, so nextInt(4) returns
     * 0..3 and MAX is 10..13 plus LEVEL.
     */
    public void setMaxRan(){
        int med = MEAN;
        float dev = N*DEV_FAC;
        int lowest = (int)(med - dev);
        int highest = (int)(med + dev);
        // The random offset is added to MEAN rather than to lowest, so MAX never falls below MEAN.
        MAX = MEAN + ran.nextInt(highest-lowest+1);
        MAX += LEVEL;
    }
    public int getUsedCount(){
        // count collects playable cells that are not yet covered; blocked cells are true and never
        // count.
        int count = 0;
        for(int x = 0; x < MW; x++){
            for(int y = 0; y < MH; y++){
                if( !user_used[x][y] )count++;
            }
        }
        // MW*MH/2 is 6N², the number of playable cells, so the result is the number of covered
        // cells; with N=3 it is 54 minus count.
        return MW*MH/2-count;
    }

    /**
     * Inverse of map: returns three cube coordinates plus a face index. Example: N=3 and (4,7)
     * give bands 1 and 2, remainders 1 and 1, hence [2,1,1,3], and map(2,1,1,3) returns (4,7).
     */
    public int[] inverseMap(int x, int y){
        int[] res = new int[4];
        int x_ = getSideX(x, y);
        int y_ = getSideY(x, y);
        int x_r = x%N;
        int y_r = y%N;
        // Left and right bands exist only in the middle row, so their other rows return null.
        if(x_ == 0){
            if(y_ == 1){
                res[0]= y_r;
                res[1]= 0;
                res[2]= x_r;
                res[3]= 5;
            }else{
                res = null;
            }
        }else if(x_ == 1){
            if(y_ == 0){
                res[0] = 0;
                res[1] = x_r;
                res[2] = y_r;
                res[3] = 1;
            }else if (y_==1){
                res[0] = y_r;
                res[1] = x_r;
                res[2] = N-1;
                res[3] = 0;
            }else if (y_==2){
                res[0] = N-1;
                res[1] = x_r;
                res[2] = N-1-y_r;
                res[3] = 3;
            }else{
                res[0] = N-1-y_r;
                res[1] = x_r;
                res[2] = 0;
                res[3] = 2;
            }
        }else {
            if(y_ == 1){
                res[0] = y_r;
                res[1] = N-1;
                res[2] = N-1-x_r;
                res[3] = 4;
            }else{
                res = null;
            }
        }
        return res;
    }
    /**
     * Horizontal band 0..2 by multiples of N; y plays no part.
     */
    private int getSideX(int x, int y){
        return x<N?0:( (x<N*2)?1:2 );
    }
    private int getSideY(int x, int y){
        return y<N?0:( (y<N*2)?1 : ( y<N*3?2:3 ) );
    }

    /**
     * Places cube cell (x,y,z) of a face onto the net; an unknown face gives null.
     */
    public Point map(int x, int y, int z, int face){
        Point point;
        switch(face){
            case 0: point = new Point(N+y,N+x); break;
            case 1: point = new Point(N+y,z); break;
            case 2: point = new Point(N+y,N*4-1-x); break;
            case 3: point = new Point(N+y,N*3-1-z); break;
            case 4: point = new Point(N*3-1-z,N+x); break;
            case 5: point = new Point(z,N+x); break;
            default: point = null;
        }
        return point;
    }
    public void setStartPoints(int in){
        start_points.clear();
        int pipe_count;
        // -1 sizes the lists from order; any other value is taken as the pipeline count.
        if(in == -1 ){
            pipe_count = order.size();
        }else{
            pipe_count = in;
        }

        for(int i = 0; i < pipe_count; i++)start_points.add(new ArrayList<Point>());
        for(int x = 0; x < 3*N; x++){
            for(int y = 0; y < 4*N; y++){
                int id = pipes[x][y];
                int rot = id%10;
                // Empty cells hold 0, whose kind digit is 0, so they are skipped; an id whose
                // colour is at or beyond pipe_count makes get throw.
                if(id!=NON_PIPE && (rot == 5 || rot == 1)){
                    start_points.get(id/100).add(new Point(x, y));
                }
            }
        }
    }

    /**
     * Reallocates all four grids, which discards any generated or player state.
     */
    public void reset(){
        pipes = new int[N*3][N*4];
        used = new int[N*3][N*4];
        user_used = new boolean[N*3][N*4];
        next = new int[N*3][N*4];
        for(int x = 0; x < MW; x++){
            for(int y = 0; y < MH; y++) {
                // Playable cells lie in the middle column band or the middle row band; every other
                // cell is blocked.
                if(!( (x>=N && x<=N*2-1) || (y>=N && y<=N*2-1))){
                    next[x][y] = 0;
                    used[x][y] = BLOCKED;
                    user_used[x][y] = true;
                }else{
                    next[x][y] = 4;
                    used[x][y] = 0;
                    user_used[x][y] = false;
                }
            }
        }
    }
    /**
     * Must run after makePath or loadLevel and before prepare, which reads the codes it writes.
     */
    public void setAllPipes(){
        int size = order.size();
        for(int i = 0; i < size; i++){
            setPipes(i);
        }
    }

    /**
     * Retries whole generations, up to max attempts, until a layout fills every playable cell.
     * Returns whether one did; if none did, order keeps the last attempt.
     */
    public boolean makePath(int max, boolean extensive){
        // extensive is not read.
        int ID;
        Point start;
        int counter = 0;
        // A max of 0 makes no attempt and returns false.
        while(counter++ != max) {
            reset();
            order.clear();
            boolean kill = false;
            while (true) {
                // IDs start at 1 because used reserves 0 for free cells.
                ID = order.size()+1;
                currentPath.clear();
                setMaxRan();
                // Starting where the fewest neighbours are free tends to fill tight corners before
                // they get cut off.
                start = getRanStartLowest();
                if (start == null) {
                    // No free cell is left, so the grid is full; an attempt that dropped a short
                    // path is discarded.
                    if (kill || !checkMap()) {
                        break;
                    }
                    return true;
                } else {
                    // Makes the first step of each path pick a direction uniformly.
                    pos_next = -1;
                    do {
                        start = iteratePath(start, ID);
                    } while (start != null);
                    int size = currentPath.size();
                    // A path under 3 cells is left out of order, but its cells stay claimed in
                    // used, so the attempt goes on filling and fails at the end.
                    if (size < 3) {
                        kill = true;
                        continue;
                    }
                    if (currentPath.size() > 0) {
                        ArrayList<Point> to_add_order = new ArrayList<>();
                        for (int i = 0; i < size; i++) {
                            to_add_order.add(new Point(currentPath.get(i).x, currentPath.get(i).y));
                        }
                        order.add(to_add_order);
                    }
                }
            }
        }
        return false;
    }
    /**
     * Counts playable cells that are on no player path; getUsedCount subtracts this same count
     * from the playable total.
     */
    public int CountSolved(){
        int res = 0;
        for (int x = 0; x < MW; x++) {
            for (int y = 0; y < MH; y++) {

                if(!user_used[x][y])res++;

            }
        }
        return res;
    }
    public boolean setPipes(int pipeline_id){
        int size = order.get(pipeline_id).size();
        if( size > 1 ){
            Point p1 = order.get(pipeline_id).get(0);
            Point p2 = order.get(pipeline_id).get(1);
            // Example: p2 at p1's x+1 gives relPos 1, then (1+2)%4 = 3, so colour 2 yields 231.
            // The last cell follows the same rule.
            pipes[p1.x][p1.y] = ( (relPos(p2,p1)+2)%4 )*10 + 1 + (pipeline_id*100);

            // Each inner cell's straight or turn code comes from its two neighbours on the path.
            for(int i = 1; i < size-1; i++){
                Point p1_ = order.get(pipeline_id).get(i-1);
                Point p2_ = order.get(pipeline_id).get(i);
                Point p3 = order.get(pipeline_id).get(i+1);
                pipes[p2_.x][p2_.y] =  getPipeBetweenID(p1_, p2_, p3) + (pipeline_id*100);
            }
            Point p3 = order.get(pipeline_id).get(size-1);
            Point p2_ = order.get(pipeline_id).get(size-2);
            pipes[p3.x][p3.y] = (( relPos(p2_, p3)+2)%4 )*10 + 1 + (pipeline_id*100);
            return true;
        }
        return false;
    }
    /**
     * Claims pivot for path ID, adds it to currentPath and returns the next cell, or null when the
     * path must end.
     */
    public Point iteratePath(Point pivot, int ID){
        // Each call claims pivot, marks it with ID and appends it to currentPath before it picks
        // the next cell.
        if(pivot == null)return null;
        Point p, next_to[];
        int n;
        currentPath.add(pivot);
        used[pivot.x][pivot.y] = ID;
        next_to = getNeighbours(pivot.x, pivot.y);
        if(next_to == null) return null;
        // Claiming pivot lowers the free count of each of its four neighbours.
        for(int i = 0; i < 4; i++){
            p = next_to[i];
            next[p.x][p.y] = next[p.x][p.y] - 1;
        }
        // A free neighbour whose count just reached 0 has all four neighbours claimed; it is taken
        // at once, even past MAX, so that no cell is left isolated.
        for(int i = 0; i < 4; i++){
            p = next_to[i];
            if(next[p.x][p.y] == 0 && used[p.x][p.y] == 0){
                return new Point(p.x,p.y);
            }
        }
        if(currentPath.size() < MAX){
            do{
                // getRan mostly keeps the last index, which keeps the path straight; the loop then
                // rotates through all four indexes.
                pos_next = getRan(pos_next);
                for(n = 0; n < 4; n++){
                    p = next_to[pos_next];
                    // isValid rejects a cell that touches this path anywhere other than pivot, so
                    // the path never runs alongside itself.
                    if( next[p.x][p.y] != 0 && used[p.x][p.y] == 0 && isValid(p,ID)){
                        return new Point(p.x,p.y);
                    }else{
                        pos_next = (pos_next+1)%4;
                    }
                }
                // After four failed tries the path ends, so the do-while body runs only once.
                if(n==4)return null;
            }while(n!=4);
        }else{
            return null;
        }
        return null;
    }
    private boolean isValid(Point p, int id){
        // Counts the neighbours of p that already belong to path id; exactly one, the pivot, is
        // allowed.
        Point n[] = getNeighbours(p.x,p.y);
        int count=0;
        for(int i = 0; i < 4; i++){
            Point point = n[i];
            if(used[point.x][point.y] == id){
                count++;
            }
        }
        return count == 1;

    }
    /**
     * Example with corner_chance 0.75: remain is about 0.0833, so r<0.75 keeps in, r<0.833 gives
     * in+1, r<0.917 gives in+2, and anything higher gives in+3.
     */
    private int getRan(int in){
        float straight = corner_chance;
        float remain = (1-straight)*0.33333333f;
        int c;
        if(in==-1){
            c = ran.nextInt(4);
        }else{
            float r = ran.nextFloat();
            if(r < straight){
                c = in;
            }else if(r < (straight+=remain)){
                // In the flat interior (in+2)%4 points back at the claimed previous cell, so that
                // pick falls through to (in+3)%4 in iteratePath's rotation.
                c = (in+1)%4;
            }else if(r < (straight+=remain)){
                c = (in+2)%4;
            }else{
                c = (in+3)%4;
            }
        }
        return c;
    }
    /**
     * Returns the random cell if it is free; otherwise it walks forward x first, wrapping rows,
     * and from the last row back to row 0, returning the first free cell or null after a full lap.
     */
    public Point getRanStart(){
        int x_pos = ran.nextInt(MW);
        int y_pos = ran.nextInt(MH);
        int total;
        int last_x = MW-1;
        int last_y = MH-1;
        if(used[x_pos][y_pos] != 0){
            total = 3*N*4*N;
            for(int i = 0; i < total; i++){
                if(next[x_pos][y_pos]==1 && used[x_pos][y_pos]==0){
                    return new Point(x_pos,y_pos);
                }
                x_pos++;
                if(x_pos>last_x){
                    x_pos = 0;
                    y_pos++;
                    if(y_pos>last_y){
                        y_pos=0;
                    }
                }
                if(used[x_pos][y_pos]==0){
                    return new Point(x_pos,y_pos);
                }
            }
            return null;
        }else{
            return new Point(x_pos,y_pos);
        }
    }
    public Point getRanStartLowest(){
        ArrayList<Point> sel = new ArrayList<>();
        // 5 is above the largest value next can hold, so the first free cell always sets lowest.
        int lowest=5;
        for(int x = 0; x < MW; x++) {
            for (int y = 0; y < MH; y++) {
                if (used[x][y] == 0) {
                    if(next[x][y]<lowest){
                        lowest = next[x][y];
                        sel.clear();
                        sel.add(new Point(x,y));
                    }else if(next[x][y]==lowest){
                        sel.add(new Point(x,y));
                    }
                }
            }
        }
        // Ties are broken uniformly at random; null means that no cell is free.
        int size = sel.size();
        if(size==0){
            return null;
        }else if(size==1){
            return sel.get(0);
        }else{
           return sel.get(ran.nextInt(sel.size()));
        }
    }
    // Neighbours on the unfolded cube net; cells on a face edge wrap onto the adjacent face.
    public Point[] getNeighbours(int x, int y){
        // Index 0 is y-1, 1 is x+1, 2 is y+1 and 3 is x-1 away from seams. At a seam the cell
        // across the fold shares a cube cell: with N=3, (0,4) gets left neighbour (3,10), and
        // inverseMap gives (1,0,0) for both, on faces 5 and 2.
        Point[] res = new Point[4];

        if(x==0){
            if(y==N){
                res[0] = new Point(N,x);//o
                res[1] = new Point(x+1,y);//r
                res[2] = new Point(x,y+1);//v
                res[3] = new Point(N, N*4-1-y%N);//h
            }else if(y==N*2-1){
                res[0] = new Point(x,y-1);//o
                res[1] = new Point(x+1,y);//r
                res[2] = new Point(N, N*3-1);//v
                res[3] = new Point(N, N*4-1-y%N);//h

            }else{
                res[0] = new Point(x,y-1);//o
                res[1] = new Point(x+1,y);//r
                res[2] = new Point(x,y+1);//v
                res[3] = new Point(N, N*4-1-y%N);//h
            }
        }else if(x==N){
            if(y==0){
                // The middle column is a ring of four faces, so y 0 and y 4N-1 are neighbours.
                res[0] = new Point(x,N*4-1);//o
                res[1] = new Point(x+1,y);//r
                res[2]= new Point(x,y+1);//v
                res[3] = new Point(y, N);//h
            }else if(y<N){
                res[0] = new Point(x,y-1);//o
                res[1] = new Point(x+1,y);//r
                res[2]= new Point(x,y+1);//v
                res[3] = new Point(y, N);//h
            }else if(y<N*2){
                res[0] = new Point(x,y-1);//o
                res[1] = new Point(x+1,y);//r
                res[2]= new Point(x,y+1);//v
                res[3] = new Point(x-1, y);//h
            }else if(y<N*3){
                res[0] = new Point(x,y-1);//o
                res[1] = new Point(x+1,y);//r
                res[2]= new Point(x,y+1);//v
                res[3] = new Point(N-1-y%N, N*2-1);//h
            }else if(y<N*4-1){
                res[0] = new Point(x,y-1);//o
                res[1] = new Point(x+1,y);//r
                res[2]= new Point(x,y+1);//v
                res[3] = new Point(0, N*2-1-y%N );//h
            }else{
                res[0] = new Point(x,y-1);//o
                res[1] = new Point(x+1,y);//r
                res[2] = new Point(x,0);//v
                res[3] = new Point(0, N);//h
            }
        }else if(x==N*2-1){
            if(y==0){
                res[0] = new Point(x,N*4-1);//o
                res[1] = new Point(N*3-1-y, N);//r
                res[2] = new Point(x,y+1);//v
                res[3] = new Point(x-1,y);//h
            }else if(y<N){
                res[0] = new Point(x,y-1);//o
                res[1] = new Point(N*3-1-y, N);//r
                res[2]= new Point(x,y+1);//v
                res[3] = new Point(x-1,y);//h
            }else if(y<N*2){
                res[0] = new Point(x,y-1);//o
                res[1] = new Point(x+1,y);//r
                res[2]= new Point(x,y+1);//v
                res[3] = new Point(x-1,y);//h

            }else if(y<N*3){
                res[0] = new Point(x,y-1);//o
                res[1] = new Point(N*2+y%N, N*2-1);//r
                res[2]= new Point(x,y+1);//v
                res[3] = new Point(x-1,y);//h

            }else if(y<N*4-1){
                res[0] = new Point(x,y-1);//o
                res[1] = new Point(N*3-1,N*2-1-y%N);//r
                res[2]= new Point(x,y+1);//v
                res[3] = new Point(x-1,y);//h
            }else{
                res[0] = new Point(x,y-1);//o
                res[1] = new Point(N*3-1, N);//r
                res[2] = new Point(x,0);//v
                res[3] = new Point(x-1,y);//h
            }
        }else if(x==N*3-1){
            if(y==N){
                res[0] = new Point(N*2-1, 0);//o
                res[1] = new Point(N*2-1, N*4-1-y%N);//r
                res[2] = new Point(x,y+1);//v
                res[3] = new Point(x-1,y);//h
            }else if(y==N*2-1){
                res[0] = new Point(x,y-1);//o
                res[1] = new Point(N*2-1, N*4-1-y%N);//r
                res[2]= new Point(N*2-1, N*3-1);//v
                res[3] = new Point(x-1,y);//h
            }else{
                res[0] = new Point(x,y-1);//o
                res[1] = new Point(N*2-1, N*4-1-y%N);//r
                res[2]= new Point(x,y+1);//v
                res[3] = new Point(x-1,y);//h
            }
        }else if(y==0){
            res[0] = new Point(x, N*4-1);//o
            res[1] = new Point(x+1, y);//r
            res[2] = new Point(x,y+1);//v
            res[3] = new Point(x-1,y);//h
        }else if(y==N){
            if(x<N){
                res[0] = new Point(N,x);//o
                res[1] = new Point(x+1, y);//r
                res[2] = new Point(x,y+1);//v
                res[3] = new Point(x-1,y);//h
            }else if(x<N*2){
                res[0] = new Point(x, y-1);//o
                res[1] = new Point(x+1, y);//r
                res[2] = new Point(x,y+1);//v
                res[3] = new Point(x-1,y);//h

            }else{
                res[0] = new Point(N*2-1, N-1-x%N);//o
                res[1] = new Point(x+1, y);//r
                res[2] = new Point(x,y+1);//v
                res[3] = new Point(x-1,y);//h
            }
        }else if(y==N*2-1){
            if(x<N){
                res[0] = new Point(x, y-1);//o
                res[1] = new Point(x+1, y);//r
                res[2] = new Point(N, N*3-1-x);//v
                res[3] = new Point(x-1,y);//h
            }else if(x<N*2){
                res[0] = new Point(x, y-1);//o
                res[1] = new Point(x+1, y);//r
                res[2] = new Point(x,y+1);//v
                res[3] = new Point(x-1,y);//h
            }else{
                res[0] = new Point(x, y-1);//o
                res[1] = new Point(x+1, y);//r
                res[2] = new Point(N*2-1, N*2+x%N);//v
                res[3] = new Point(x-1,y);//h
            }
        }else if(y==N*4-1){
            res[0] = new Point(x, y-1);//o
            res[1] = new Point(x+1, y);//r
            res[2] = new Point(x,0);//v
            res[3] = new Point(x-1,y);//h
        }else{
            res[0] = new Point(x, y-1);
            res[1] = new Point(x+1, y);
            res[2] = new Point(x,y+1);
            res[3] = new Point(x-1,y);
        }
        return res;
    }
    public void AddAll(){
        // Passes every solution cell of order to Add, in path order and as its own colour; a
        // refused cell is skipped and the loop goes on.
        user.clear();
        int pipe_count = order.size();
        for(int i = 0; i < pipe_count; i++){
            user.add(new ArrayList<Point>());

            int sub = order.get(i).size();
            for(int j = 0; j < sub; j++){
                Point p = new Point(order.get(i).get(j).x, order.get(i).get(j).y);
                Add(p.x, p.y, i);
            }

        }
    }

    /**
     * Must follow setAllPipes: endpoints become kind 5 with direction digit 0 and colour kept, and
     * every other coded cell becomes NON_PIPE.
     */
    public void prepare(){
        user.clear();
        int pipe_count = order.size();
        for(int i = 0; i < pipe_count; i++){
            user.add(new ArrayList<Point>());
        }
        for(int x = 0; x < MW; x++) {
            for (int y = 0; y < MH; y++) {
                int id = pipes[x][y];
                // Cells that were never coded stay 0 and never become NON_PIPE.
                if(id != 0){
                    if(id%10 == 1){
                        int color = pipes[x][y]/100;
                        pipes[x][y] = color*100+5;
                    }else{
                        pipes[x][y] = NON_PIPE;
                    }
                }
            }
        }
        // Rebuilds start_points from the kind-5 cells that remain.
        setStartPoints(-1);
    }
    /**
     * Returns the index in to's neighbour list at which from appears, or -1 if it is not adjacent.
     */
    private int relPos(Point from, Point to){
        int i;
        Point next[] = getNeighbours(to.x, to.y);
        for(i = 0; i < 4; i++){
            if(next[i].x == from.x && next[i].y == from.y){
                return i;
            }
        }
        return -1;
    }
    /**
     * Example: p1 at p2's y-1 gives dir_pre 0, and p3 at p2's x+1 gives dir_post 3 and d=3, so the
     * code is 13; p1 at x-1 with p3 at x+1 gives d=0 and 32. d=2 leaves 0.
     */
    public int getPipeBetweenID(Point p1, Point p2, Point p3){
        int dir_pre, dir_post, id= 0, d;
        dir_pre = relPos(p1, p2);
        // dir_post is not reduced mod 4; only (dir_post-dir_pre) mod 4 is used.
        dir_post = (relPos(p3, p2)%4)+2;
        d = (dir_post-dir_pre+4)%4;
        switch(d){
            case 0: id = dir_pre*10+2; break;
            case 1: id = dir_pre*10+3; break;
            case 3: id = (dir_pre+1)*10+3; break;
        }
        return id;
    }

    public void setAllUserPipes(){
        int size = user.size();
        for(int i = 0; i < size; i++){
            setUserPipes(i);
        }
    }
    /**
     * Encodes as setPipes does, except that the last cell becomes an endpoint only if it is one of
     * the colour's two start points.
     */
    public boolean setUserPipes(int pipeline_id){
        int size = user.get(pipeline_id).size();
        if( size > 1 ){
            Point p1 = user.get(pipeline_id).get(0);
            Point p2 = user.get(pipeline_id).get(1);
            pipes[p1.x][p1.y] = ( (relPos(p2,p1)+2)%4 )*10 + 1 + (pipeline_id*100);

            for(int i = 1; i < size-1; i++){
                Point p1_ = user.get(pipeline_id).get(i-1);
                Point p2_ = user.get(pipeline_id).get(i);
                Point p3 = user.get(pipeline_id).get(i+1);
                pipes[p2_.x][p2_.y] = getPipeBetweenID(p1_, p2_, p3) + (pipeline_id*100);
            }

            Point p2_ = user.get(pipeline_id).get(size-2);
            Point p3 = user.get(pipeline_id).get(size-1);

            // Needs at least two start points for this colour.
            Point start = start_points.get(pipeline_id).get(0);
            Point end = start_points.get(pipeline_id).get(1);

            if(start.x == p3.x && start.y == p3.y){
                pipes[p3.x][p3.y] =  ( (relPos(p2_, p3)+2)%4 )*10 + 1 + (pipeline_id*100);
            }else if(end.x == p3.x && end.y == p3.y){
                pipes[p3.x][p3.y] =  ( (relPos(p2_, p3)+2)%4 )*10 + 1 + (pipeline_id*100);
            }else{
                // An open end is kind 4 and keeps the direction toward the previous cell
                // unflipped.
                pipes[p3.x][p3.y] = (relPos(p2_, p3)%4 )*10 +4 + (pipeline_id*100);
            }
            return true;
        }
        return false;
    }

    /**
     * Cuts a player path at tapped cell (x,y) and returns its colour, or -1 when nothing was
     * removed.
     */
    public int CheckRemove(int x, int y, int old_pipe){
        int id = pipes[x][y];
        int pipe_id = id/100;
        int size = user.get(pipe_id).size();
        // old_pipe limits the cut to one colour; -1 allows any.
        if(old_pipe == -1 || old_pipe == pipe_id){
            if(user_used[x][y]){
                for(int i = 0; i < size; i++){
                    Point p = user.get(pipe_id).get(i);
                    if(x == p.x && y == p.y) {
                        boolean is_end;
                        // A marker alone in its path is still unplaced (kind 5).
                        if (pipes[x][y] % 10 == 1 || pipes[x][y] % 10 == 5) {
                            is_end = true;

                        } else {
                            is_end = false;
                        }
                        int stop_at;
                        if (is_end) {
                            stop_at = 0;
                        } else {
                            // Example: in path [S,a,b,c], tapping b (i=2) removes only c, and b
                            // becomes the last cell; tapping S removes all four.
                            stop_at = i+1;
                        }
                        // Removing from the end keeps the indexes still to be visited valid.
                        for (int j = size - 1; j >= stop_at; j--) {
                            Point p1 = user.get(pipe_id).get(j);
                            user_used[p1.x][p1.y] = false;
                            int pipe_ = pipes[p1.x][p1.y];
                            if (pipe_ % 10 == 1 || pipe_ % 10 == 5) {
                                // Endpoints revert to unplaced (kind 5) with their colour and
                                // direction digits kept.
                                pipes[p1.x][p1.y] = (pipe_ - pipe_ % 10 + 5);
                            } else {
                                pipes[p1.x][p1.y] = NON_PIPE;
                            }
                            user.get(pipe_id).remove(j);
                        }
                        return pipe_id;
                    }
                }
            }else{
                return -1;
            }
        }else{
            return -1;
        }
        return -1;
    }

    public boolean Add(int x, int y, int color){
        if(color == -1) return false;
        // Refuses blocked cells and cells already on a player path.
        if(user_used[x][y])return false;

        int size = user.get(color).size();

        if(size!=0){
            int count_end = 0;
            for(int i = 0; i < size; i++){
                Point p = user.get(color).get(i);
                // Kinds are read from pipes, so path cells that still hold NON_PIPE, whose last
                // digit is also 5, count as endpoints until setUserPipes re-encodes them.
                int id = pipes[p.x][p.y]%10;
                if(id==5 || id ==1){
                    count_end++;
                }
                // Two endpoints on the path mean both ends are joined, so it cannot grow.
                if(count_end>1)return false;
            }

            // The new cell must be adjacent to the last one, including across seams, and must be
            // either empty or this colour's unplaced endpoint.
            if( isNext(user.get(color).get(size-1), x, y) && ( pipes[x][y] == NON_PIPE || (pipes[x][y]%10 == 5 && pipes[x][y]/100 == color)) ){
                user.get(color).add(new Point(x,y));
                user_used[x][y] = true;
                return true;
            }
        }else{

            // An empty path can only start at one of its two endpoints.
            Point start = start_points.get(color).get(0);
            Point end = start_points.get(color).get(1);
            if(start.x == x && start.y ==y){
                user.get(color).add(new Point(x,y));
                user_used[x][y] = true;
                return true;
            }
            if(end.x == x && end.y ==y){
                user.get(color).add(new Point(x,y));
                user_used[x][y] = true;
                return true;
            }
        }

        return false;
    }

    public boolean checkMap(){
        // Rejects layouts with more than 27 pipelines, or any in which a cell outside the cross
        // still has used equal to 0.
        if(order.size()>27) return false;
        for(int x = 0; x < MW; x++) {
            for (int y = 0; y < MH; y++) {
                if (!( (x>=N && x<=N*2-1) || (y>=N && y<=N*2-1)) ) {
                    if (used[x][y] == 0) return false;
                }
            }
        }
        return true;
    }

    /**
     * Adjacency through getNeighbours, so a cell across a face seam counts as next to p.
     */
    private boolean isNext(Point p, int x, int y){
        Point next_to[] = getNeighbours(p.x, p.y);
        for(int i = 0; i < 4; i++){
            if(next_to[i].x == x && next_to[i].y == y){
                return true;
            }
        }
        return false;
    }
}
