/*
 * Builds and applies 4x4 affine transforms stored row-major in entry, with the translation in
 * column 3 and the bottom row kept at 0,0,0,1 by every setter. The rotation, scaling, translation,
 * coordinate-frame and reflection setters overwrite this matrix in place. Composition goes through
 * setToProduct, postMultBy and set. inverse and det read only the upper 3x4 block, so they rely on
 * that bottom row. toString and parseMatrix turn a matrix into 16 comma-separated values and back.
 */
package com.renlalio.cloudlibrary.drawing;

public class Matrix3d
{
	/**
	 * Indexed [row][column]; points are treated as column vectors, so entry[i][3] holds the
	 * translation.
	 */
	public double[][] entry = new double[4][4]; // 矩阵变换

	Matrix3d() // 这个构造函数 矩阵使用初始化为单元矩阵
	{
		super();
		setToIdentity();
	}

	public Matrix3d(Matrix3d mat)// 这个构造函数 矩阵使用初始化为矩阵mat
	{
		super();
		for (int i = 0; i < 4; ++i)
		{
			for (int j = 0; j < 4; ++j)
			{
				entry[i][j] = mat.entry[i][j];
			}
		}
	}

	void setToIdentity()// //把entry矩阵设定为单元矩阵
	{
		for (int j = 0; j < 4; j++)
		{
			for (int i = 0; i < 4; i++)
			{
				if (i == j)
				{
					entry[i][j] = 1.0;
				}
				else
				{
					entry[i][j] = 0.0;
				}
			}
		}
	}

	/**
	 * 设定矩阵变换成 绕center基点 绕axis旋转角度angle的旋转矩阵
	 * 
	 * @param angle
	 *            角度
	 * @param center
	 *            基点
	 * @param axis
	 *            方向向量
	 */
	public void setToRotation(double angle, Point3d center, Vector3d axis)
	{
		Vector3d unitDir = axis.normalize();
		Vector3d displayment = new Vector3d(center.x, center.y, center.z); // 中心点到原点的位移向量
		// trToCenter moves center to the origin (translation by -center), and trToOrigin moves it
		// back.
		Matrix3d trToCenter = new Matrix3d();
		trToCenter.setToTranslation(new Vector3d(-displayment.x, -displayment.y, -displayment.z));
		Matrix3d trToOrigin = new Matrix3d();
		trToOrigin.setToTranslation(displayment);
		double ux, vy, wz;
		double uy, uz, vx, vz, wx, wy;
		double sa, ca;
		double va;
		ux = unitDir.x;
		vy = unitDir.y;
		wz = unitDir.z;
		uy = unitDir.x * unitDir.y;
		uz = unitDir.x * unitDir.z;
		vx = unitDir.x * unitDir.y;
		vz = unitDir.y * unitDir.z;
		wx = unitDir.x * unitDir.z;
		wy = unitDir.y * unitDir.z;
		sa = Math.sin(angle);
		ca = Math.cos(angle);
		va = 1.0 - ca;
		// Axis-angle rotation terms built from the unit axis (x,y,z): the diagonal is
		// c²(1-cos)+cos, and each off-diagonal is a product term times (1-cos) plus or minus the
		// opposite component times sin.
		entry[0][0] = ux * ux * va + ca;
		entry[0][1] = uy * va - wz * sa;
		entry[0][2] = uz * va + vy * sa;
		entry[0][3] = 0.0;
		entry[1][0] = vx * va + wz * sa;
		entry[1][1] = vy * vy * va + ca;
		entry[1][2] = vz * va - ux * sa;
		entry[1][3] = 0.0;
		entry[2][0] = wx * va - vy * sa;
		entry[2][1] = wy * va + ux * sa;
		entry[2][2] = wz * wz * va + ca;
		entry[2][3] = 0.0;
		entry[3][0] = entry[3][1] = entry[3][2] = 0.0;
		entry[3][3] = 1.0;
		// Result is T(center)·R·T(-center): right-multiplying shifts the point to the origin
		// first, then the rotation runs, then left-multiplying shifts it back. Skipped for the
		// origin, where both translations are identity.
		if (!center.equals(Point3d.kOrigin)) {
			postMultBy(trToCenter);
			Matrix3d ms = Matrix3d.setToProduct(trToOrigin, this);
			set(ms);
		}
	}
	/**
	 * Returns a new matrix equal to matrix1·matrix2 and leaves both inputs untouched, so it is
	 * safe to pass this as either argument.
	 */
	static public Matrix3d setToProduct(Matrix3d matrix1, Matrix3d matrix2) {
		Matrix3d mat = new Matrix3d();
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				double dSum = 0.0;
				for (int k = 0; k < 4; k++) {
					dSum += matrix1.entry[i][k] * matrix2.entry[k][j];
				}
				mat.entry[i][j] = dSum;
			}
		}
		return mat;
	}
	/**
	 * Replaces this with this·trToCenter and returns this itself, not a copy, so the caller's
	 * reference and the return value are the same object.
	 */
	public Matrix3d postMultBy(Matrix3d trToCenter) {
		Matrix3d prod = setToProduct(this, trToCenter);
		set(prod);
		return this;
	}

	public void set(Matrix3d setToProduct) {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				entry[i][j] = setToProduct.entry[i][j];
			}
		}
	}

	public void setToTranslation(Vector3d vector) {
		setToIdentity();
		entry[0][3] = vector.x;
		entry[1][3] = vector.y;
		entry[2][3] = vector.z;
	}

	/*
	 * 根据仿射变换投影坐标系
	 */
	public void setCoordSystem(Point3d origin, // 投影原点值
								Vector3d xAxis, // x轴方向
								Vector3d yAxis, // y轴方向
								Vector3d zAxis) {
		// The three axes become columns 0-2 and origin becomes column 3, so the matrix maps frame
		// coordinates to world coordinates.
		setToIdentity();
		Vector3d zAxisDir = new Vector3d(zAxis);
		// A zero-length zAxis is replaced by xAxis × yAxis, which completes a right-handed frame.
		if (zAxisDir.isZeroLength())
			zAxisDir = xAxis.crossProduct(yAxis);
		entry[0][0] = xAxis.x;
		entry[1][0] = xAxis.y;
		entry[2][0] = xAxis.z;
		entry[3][0] = 0.0;
		entry[0][1] = yAxis.x;
		entry[1][1] = yAxis.y;
		entry[2][1] = yAxis.z;
		entry[3][1] = 0.0;
		entry[0][2] = zAxisDir.x;
		entry[1][2] = zAxisDir.y;
		entry[2][2] = zAxisDir.z;
		entry[3][2] = 0.0;
		entry[0][3] = origin.x;
		entry[1][3] = origin.y;
		entry[2][3] = origin.z;
		entry[3][3] = 1.0;
	}

	public void setToRotation(double angle, Vector3d kzaxis) {
		setToRotation(angle, Point3d.kOrigin, kzaxis);
	}

	public void setToScaling(double dx, double dy, double dz, Point3d center) {
		setToIdentity();
		entry[0][0] = dx;
		entry[1][1] = dy;
		entry[2][2] = dz;
		if (!center.equals(Point3d.kOrigin)) {
			// Gives the translation c - c·d so that center stays fixed; e.g. center.x=2, dx=3
			// gives -4, and 3·2-4=2.
			entry[0][3] = -center.x * dx + center.x;
			entry[1][3] = -center.y * dy + center.y;
			entry[2][3] = -center.z * dz + center.z;
		}
	}

	public void setToReflection(Vector3d dir) {
		Vector3d v2 = dir.perpVector();
		Vector3d v3 = dir.crossProduct(v2);
		Matrix3d m = new Matrix3d();// matrix to project into new coordinate system
		// m maps frame coordinates (dir, v2, v3) into world coordinates.
		m.setCoordSystem(Point3d.kOrigin, dir, v2, v3);
		Matrix3d mirrMatr = new Matrix3d();
		mirrMatr.entry[0][0] = 1.0;
		mirrMatr.entry[1][1] = -1.0;
		mirrMatr.entry[2][2] = -1.0;
		// Builds m·diag(1,-1,-1,1)·m⁻¹: it goes into the dir frame, negates the v2 and v3
		// components, keeps the dir component, and maps back. mirrMatr and mt2 are the same object
		// because postMultBy returns this.
		Matrix3d mt = new Matrix3d(m.inverse());
		Matrix3d mt2 = mirrMatr.postMultBy(mt);
		m.postMultBy(mt2);
		set(m);
	}

	public Matrix3d inverse() {
		Matrix3d inv = new Matrix3d();
		double determinant = this.det();
		// Near-singular input (|det| < 1e-8) returns identity rather than dividing by a tiny
		// value.
		if (Math.abs(determinant) < 1.0e-8)
			return inv;/*singular matrix: identity is returned*/
		// Rows 0-2 come from the 3x3 cofactor inverse plus the matching translation column. Row 3
		// stays 0,0,0,1 from the identity-initialised inv.
		inv.entry[0][0] = (entry[1][1] * entry[2][2] - entry[1][2] * entry[2][1])
				/ determinant;
		inv.entry[0][1] = -(entry[0][1] * entry[2][2] - entry[0][2] * entry[2][1])
				/ determinant;
		inv.entry[0][2] = (entry[0][1] * entry[1][2] - entry[0][2] * entry[1][1])
				/ determinant;
		inv.entry[0][3] = -(entry[0][1] * entry[1][2] * entry[2][3]
				+ entry[0][2] * entry[1][3] * entry[2][1]
				+ entry[0][3] * entry[1][1] * entry[2][2]
				- entry[0][3] * entry[1][2] * entry[2][1]
				- entry[0][2] * entry[1][1] * entry[2][3] - entry[0][1]
				* entry[1][3] * entry[2][2])
				/ determinant;

		inv.entry[1][0] = -(entry[1][0] * entry[2][2] - entry[1][2]
				* entry[2][0])
				/ determinant;
		inv.entry[1][1] = (entry[0][0] * entry[2][2] - entry[0][2] * entry[2][0])
				/ determinant;
		inv.entry[1][2] = -(entry[0][0] * entry[1][2] - entry[0][2]
				* entry[1][0])
				/ determinant;
		inv.entry[1][3] = (entry[0][0] * entry[1][2] * entry[2][3]
				+ entry[0][2] * entry[1][3] * entry[2][0]
				+ entry[0][3] * entry[1][0] * entry[2][2]
				- entry[0][3] * entry[1][2] * entry[2][0]
				- entry[0][2] * entry[1][0] * entry[2][3] - entry[0][0]
				* entry[1][3] * entry[2][2])
				/ determinant;

		inv.entry[2][0] = (entry[1][0] * entry[2][1] - entry[1][1] * entry[2][0])
				/ determinant;
		inv.entry[2][1] = -(entry[0][0] * entry[2][1] - entry[0][1] * entry[2][0])
				/ determinant;
		inv.entry[2][2] = (entry[0][0] * entry[1][1] - entry[0][1] * entry[1][0])
				/ determinant;
		inv.entry[2][3] = -(entry[0][0] * entry[1][1] * entry[2][3]
				+ entry[0][1] * entry[1][3] * entry[2][0]
				+ entry[0][3] * entry[1][0] * entry[2][1]
				- entry[0][3] * entry[1][1] * entry[2][0]
				- entry[0][1] * entry[1][0] * entry[2][3] - entry[0][0]
				* entry[1][3] * entry[2][1])
				/ determinant;

		return inv;
	}

	/**
	 * Determinant of the upper-left 3x3 block only, which for an affine matrix equals the full 4x4
	 * determinant.
	 */
	private double det() {
		return entry[0][0] * entry[1][1] * entry[2][2] + entry[1][0]
				* entry[2][1] * entry[0][2] + entry[2][0] * entry[0][1]
				* entry[1][2] - entry[2][0] * entry[1][1] * entry[0][2]
				- entry[1][0] * entry[0][1] * entry[2][2] - entry[0][0]
				* entry[2][1] * entry[1][2];
	}

	@Override
	public String toString() {
		
        // Locale.US forces '.' as the decimal mark, so the commas stay unambiguous separators for
        // parseMatrix.
        return String.format(java.util.Locale.US, "%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f", 
        		entry[0][0],entry[0][1],entry[0][2],entry[0][3],
        		entry[1][0],entry[1][1],entry[1][2],entry[1][3],
        		entry[2][0],entry[2][1],entry[2][2],entry[2][3],
        		entry[3][0],entry[3][1],entry[3][2],entry[3][3]);
      
	}
	
	/**
	 * Reads 16 row-major values. With fewer than 16 fields the identity comes back, extra fields
	 * are ignored, and a field that is not a number makes Double.parseDouble throw
	 * NumberFormatException.
	 */
	public static Matrix3d parseMatrix(String text)
	{
		String tmp[] = text.split(",");
		Matrix3d mat = new Matrix3d();
		if(tmp.length>=16)
		{
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {
					mat.entry[i][j] = Double.parseDouble(tmp[4*i+j]);
				}
			}
		}
		return mat;
	}
	
}
