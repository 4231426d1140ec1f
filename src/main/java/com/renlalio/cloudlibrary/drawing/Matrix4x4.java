/*
 * Holds a 4x4 affine transform in row-major order with the translation in column 3, so a point is
 * a column vector and M·v applies M. The setters build identity, translation, scale, axis-angle
 * rotation about a pivot, reflection and basis matrices. multiply and multiplyBy compose them,
 * with the right-hand factor acting first. inverse assumes a bottom row of 0,0,0,1 and inverts
 * only the 3x3 block plus the translation. toString and parse share one text form of 16
 * comma-separated row-major values.
 */
package com.renlalio.cloudlibrary.drawing;

public class Matrix4x4
{
    /**
     * Indexed as matrix[row][col]; the setters in this class leave the bottom row at 0,0,0,1.
     */
    public double[][] matrix=new double[4][4];

    /**
     * This is the determinant of the upper-left 3x3 block only, which equals the full determinant
     * when the bottom row is 0,0,0,1.
     */
    private double determinant()
    {
        return matrix[0][0]*matrix[1][1]*matrix[2][2]+matrix[1][0]*matrix[2][1]*matrix[0][2]+matrix[2][0]*matrix[0][1]*matrix[1][2]-
               matrix[2][0]*matrix[1][1]*matrix[0][2]-matrix[1][0]*matrix[0][1]*matrix[2][2]-matrix[0][0]*matrix[2][1]*matrix[1][2];
    }
    Matrix4x4() {
        setIdentity();
    }

    /**
     * Returns the identity when there are fewer than 16 comma-separated values; extra values are
     * ignored, and a non-numeric entry throws NumberFormatException from Double.parseDouble.
     */
    public static Matrix4x4 parse(String string)
    {
        String[] list=string.split(",");
        Matrix4x4 m=new Matrix4x4();
        if (list.length<16) return m;
        for(int j=0;j<4;j++) {
            for (int i = 0; i < 4; i++) {
                m.matrix[j][i]=Double.parseDouble(list[4 * j + i]);
            }
        }
        return m;
    }

    /**
     * A near-singular matrix, with |det| below 1e-8, comes back as the identity. Otherwise the 3x3
     * block is inverted by cofactors over det, column 3 becomes minus that inverse times the old
     * translation, and the bottom row stays 0,0,0,1 from the constructor.
     */
    public Matrix4x4 inverse()
    {
        Matrix4x4 moutput=new Matrix4x4();
        double det=this.determinant();
        if (Math.abs(det)<1.0e-8) return moutput;
        moutput.matrix[0][0]=(matrix[1][1]*matrix[2][2]-matrix[1][2]*matrix[2][1])/det;
        moutput.matrix[0][1]=-(matrix[0][1]*matrix[2][2]-matrix[2][1]*matrix[0][2])/det;
        moutput.matrix[0][2]=(matrix[1][2]*matrix[0][1]-matrix[0][2]*matrix[1][1])/det;
        moutput.matrix[0][3]=-(matrix[0][1]*matrix[1][2]*matrix[2][3]+matrix[0][2]*matrix[1][3]*matrix[2][1]+matrix[0][3]*matrix[1][1]*matrix[2][2]-
                matrix[0][3]*matrix[1][2]*matrix[2][1]-matrix[1][1]*matrix[0][2]*matrix[2][3]-matrix[0][1]*matrix[1][3]*matrix[2][2])/det;
        moutput.matrix[1][0]=-(matrix[1][0]*matrix[2][2]-matrix[2][0]*matrix[1][2])/det;
        moutput.matrix[1][1]=(matrix[2][2]*matrix[0][0]-matrix[0][2]*matrix[2][0])/det;
        moutput.matrix[1][2]=-(matrix[1][2]*matrix[0][0]-matrix[0][2]*matrix[1][0])/det;
        moutput.matrix[1][3]=(matrix[0][0]*matrix[1][2]*matrix[2][3]+matrix[0][2]*matrix[1][3]*matrix[2][0]+matrix[0][3]*matrix[1][0]*matrix[2][2]-
                matrix[0][3]*matrix[1][2]*matrix[2][0]-matrix[0][2]*matrix[1][0]*matrix[2][3]-matrix[0][0]*matrix[1][3]*matrix[2][2])/det;
        moutput.matrix[2][0]=(matrix[1][0]*matrix[2][1]-matrix[1][1]*matrix[2][0])/det;
        moutput.matrix[2][1]=-(matrix[2][1]*matrix[0][0]-matrix[0][1]*matrix[2][0])/det;
        moutput.matrix[2][2]=(matrix[0][0]*matrix[1][1]-matrix[0][1]*matrix[1][0])/det;
        moutput.matrix[2][3]=-(matrix[0][0]*matrix[1][1]*matrix[2][3]+matrix[0][1]*matrix[1][3]*matrix[2][0]+matrix[0][3]*matrix[1][0]*matrix[2][1]-
                matrix[0][3]*matrix[1][1]*matrix[2][0]-matrix[0][1]*matrix[1][0]*matrix[2][3]-matrix[0][0]*matrix[1][3]*matrix[2][1])/det;
        return moutput;
    }
    /**
     * Standard product ma·mb written into a new matrix, leaving both inputs unchanged.
     */
    static public Matrix4x4 multiply(Matrix4x4 ma,Matrix4x4 mb)
    {
        Matrix4x4 mresult=new Matrix4x4();
        for(int i=0;i<4;i++)
        for(int j=0;j<4;j++)
        {
            double sum=0;
            for(int k=0;k<4;k++)
            {
                sum+=ma.matrix[i][k]*mb.matrix[k][j];
            }
            mresult.matrix[i][j]=sum;
        }
        return mresult;
    }

    /**
     * Post-multiplies in place (this = this·another), so another acts on a point before the old
     * this; computing into a new matrix first keeps this correct even when another is this.
     */
    public Matrix4x4 multiplyBy(Matrix4x4 another)
    {
        this.copyFrom(multiply(this,another));
        return this;
    }

    public void copyFrom(Matrix4x4 m)
    {
        for (int j=0;j<4;j++)
        for (int i=0;i<4;i++)
        {
            matrix[j][i]=m.matrix[j][i];
        }
    }
    /**
     * x, y and z become columns 0 to 2 and origin becomes column 3; a zero z is replaced by x×y.
     */
    public void setBasis(Vector32 origin, Vector3 x, Vector3 y, Vector3 z)
    {
        setIdentity();
        Vector3 zz=new Vector3(z);
        if (zz.isZero()) zz=x.cross(y);
        matrix[0][0]=x.x;
        matrix[1][0]=x.y;
        matrix[2][0]=x.z;
        matrix[3][0]=0;
        matrix[0][1]=y.x;
        matrix[1][1]=y.y;
        matrix[2][1]=y.z;
        matrix[3][1]=0;
        matrix[0][2]=zz.x;
        matrix[1][2]=zz.y;
        matrix[2][2]=zz.z;
        matrix[3][2]=0;
        matrix[0][3]=origin.x;
        matrix[1][3]=origin.y;
        matrix[2][3]=origin.z;
        matrix[3][3]=1;
    }


    void setIdentity()
    {
        for (int i=0;i<4;i++)
            for (int j=0;j<4;j++){
                matrix[i][j]=(i==j)?1.0:0;
            }
    }

    /**
     * Builds a basis B from at, a perpendicular to it and their cross product, then overwrites
     * this with B·D·B⁻¹, where D = diag(1,-1,-1,1). The result keeps at and negates the other two
     * basis directions.
     */
    public void lookAt(Vector3 at)
    {
        Matrix4x4 mProjection,mDepth,mProjection2,result;

        Vector3 yaxis=at.perpendicular();
        Vector3 zaxis=at.cross(yaxis);
        mProjection=new Matrix4x4();
        mProjection.setBasis(Vector32.ORIGIN,at,yaxis,zaxis);
        mDepth=new Matrix4x4();
        mDepth.matrix[0][0]=1;
        mDepth.matrix[1][1]=-1;
        mDepth.matrix[2][2]=-1;
        mProjection2=mDepth.multiplyBy(mProjection.inverse());
        result=mProjection.multiplyBy(mProjection2);
        copyFrom(result);
    }


    /**
     * Writes all 16 entries with the axis-angle rotation about the normalized axis, using the
     * angle in radians. For example, π/2 about z puts 1 at [1][0] and -1 at [0][1], which turns x
     * into y.
     */
    public void setRotationAround(double angle,Vector32 p,Vector3 a)
    {
        Vector3 u=a.normalize();
        Vector3 v=new Vector3(p.x,p.y,p.z);
        Matrix4x4 m0,mr,mm;
        m0=new Matrix4x4();
        m0.setTranslation(new Vector3(-v.x,-v.y,-v.z));
        mr=new Matrix4x4();
        mr.setTranslation(v);
        double cosangle=Math.cos(angle);
        double sinangle=Math.sin(angle);
        double r=1.0-cosangle;
        matrix[0][0]=cosangle+u.x*u.x*r;
        matrix[1][0]=u.x*u.y*r+u.z*sinangle;
        matrix[2][0]=u.x*u.z*r-u.y*sinangle;
        matrix[3][0]=0;
        matrix[0][1]=u.x*u.y*r-u.z*sinangle;
        matrix[1][1]=cosangle+u.y*u.y*r;
        matrix[2][1]=u.y*u.z*r+u.x*sinangle;
        matrix[3][1]=0;
        matrix[0][2]=u.x*u.z*r+u.y*sinangle;
        matrix[1][2]=u.y*u.z*r-u.x*sinangle;
        matrix[2][2]=cosangle+u.z*u.z*r;
        matrix[3][2]=0;
        matrix[0][3]=0;
        matrix[1][3]=0;
        matrix[2][3]=0;
        matrix[3][3]=1;
        // For a pivot away from the origin, the result becomes T(p)·R·T(-p): multiplyBy(m0) first
        // gives R·T(-p), then mr is applied on the left.
        if (!p.isNear(Vector32.ORIGIN))
        {
            multiplyBy(m0);mm=multiply(mr,this);copyFrom(mm);
        }
    }

    public void setRotation(double angle,Vector3 a)
    {
        Vector32 p=Vector32.ORIGIN;
        setRotationAround(angle,p,a);
    }

    /**
     * Keeps o fixed by using o - s·o as the translation; for example, sx 2 with o.x 3 gives -3, so
     * x = 3 maps to 2·3 - 3 = 3.
     */
    public void setScale(double sx,double sy,double sz,Vector32 o)
    {
        setIdentity();
        matrix[0][0]=sx;
        matrix[1][1]=sy;
        matrix[2][2]=sz;
        if (!o.isNear(Vector32.ORIGIN))
        {
            matrix[0][3]=o.x-sx*o.x;
            matrix[1][3]=o.y-sy*o.y;
            matrix[2][3]=o.z-sz*o.z;
        }
    }
    public void setTranslation(Vector3 offset)
    {
        setIdentity();
        matrix[0][3]=offset.x;
        matrix[1][3]=offset.y;
        matrix[2][3]=offset.z;
    }
    /**
     * Copies all 16 entries, so the new matrix shares no array with m.
     */
    public Matrix4x4(Matrix4x4 m)
    {
        for(int j=0;j<4;j++) for(int i=0;i<4;i++) matrix[j][i]=m.matrix[j][i];
    }
    @Override
    public String toString() {
        // Locale.ROOT keeps '.' as the decimal separator so parse can read the text back; %f keeps
        // six decimals, so very small values lose precision.
        return String.format(java.util.Locale.ROOT,"%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f",matrix[0][0],matrix[0][1],matrix[0][2],matrix[0][3],
                matrix[1][0],matrix[1][1],matrix[1][2],matrix[1][3],matrix[2][0],matrix[2][1],matrix[2][2],matrix[2][3],
                matrix[3][0],matrix[3][1],matrix[3][2],matrix[3][3]);
    }

    /** Mirror through the line along dir: the part along dir stays, the rest is negated. */
    public void setReflection(Vector3 dir) {
        Vector3 d = dir.normalize();
        double[] v = {d.x, d.y, d.z};
        // For example, dir (1,0,0) gives diag(1,-1,-1) in the 3x3 block; the translation column
        // stays zero from setIdentity.
        setIdentity();
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                matrix[i][j] = 2 * v[i] * v[j] - (i == j ? 1 : 0);
    }
}
